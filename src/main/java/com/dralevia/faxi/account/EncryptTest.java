/*
 * Test screen that encrypts or decrypts the text in the input field with AESCrypt, using the
 * password field as the key and writing the output to the result field. The password field starts
 * filled with the key returned by getAES256EncryptionKey. Both buttons refuse to run unless the
 * password holds exactly 16 or 32 characters.
 */
package com.dralevia.faxi.account;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dralevia.faxi.R;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.vodacom.AESCrypt;
import com.dralevia.faxi.vodacom.VodacomUtils;

public class EncryptTest extends LokaliseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypt_test);

        // Called once when the screen is created, before either button can be pressed.
        AESCrypt.generateIV();

        Button encrypt = (Button) findViewById(R.id.encrypt);
        Button decrypt = (Button) findViewById(R.id.decrypt);
        EditText input = (EditText) findViewById(R.id.input);
        EditText password = (EditText) findViewById(R.id.password);
        password.setText(VodacomUtils.getAES256EncryptionKey(this));
        EditText result = (EditText) findViewById(R.id.result);

        encrypt.setOnClickListener(view -> {
            // Length is counted in characters; a 20-character password shows the toast and nothing
            // is encrypted.
            if (password.getText().length() != 16 && password.getText().length() != 32) {
                Toast.makeText(EncryptTest.this, "Password must have 16 or 32 characters", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String res = AESCrypt.encrypt(password.getText().toString(),
                            input.getText().toString());
                    result.setText(res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        decrypt.setOnClickListener(view -> {
            if (password.getText().length() != 16 && password.getText().length() != 32) {
                Toast.makeText(EncryptTest.this, "Password must have 16 or 32 characters", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String res = AESCrypt.decrypt(password.getText().toString(),
                            input.getText().toString());
                    result.setText(res);
                } catch (Exception e) {
                    e.printStackTrace();
                    result.setText("");
                    Toast.makeText(EncryptTest.this, "Could not decrypt input", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }
}
