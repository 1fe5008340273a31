/*
 * Shows a dialog where the user enters a registration number, then reports either the entered text
 * or a removal to the listener passed in. Add is enabled only while the field holds text. Remove
 * appears only when the dialog was opened with a non-empty number.
 */
package com.dralevia.faxi.model.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.dralevia.faxi.R;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonPrimary;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;

import java.util.Objects;

public class DialogRegistrationNumber extends Dialog {

    private static final String TAG = "DialogRegistrationNumber";

    /**
     * Only the two buttons call these methods; closing through the close icon reports nothing.
     */
    public interface DialogRegistrationNumberListener {
        void onCarAdded(String registrationNumber);
        void onCarRemoved();
    }

    private String registrationNumber;
    private DialogRegistrationNumberListener dialogRegistrationNumberListener;

    /**
     * The registrationNumber must not be null, because onCreate calls length() on it and passes it
     * to setText.
     */
    public DialogRegistrationNumber(@NonNull Context context,
                                    String registrationNumber,
                                    DialogRegistrationNumberListener dialogRegistrationNumberListener) {
        super(context);
        this.dialogRegistrationNumberListener = dialogRegistrationNumberListener;
        this.registrationNumber = registrationNumber;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_registration_number);

        // Clears the window's default background so the area around the layout's content is
        // transparent.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        KintoButtonPrimary addCar = findViewById(R.id.dr_add_car);
        KintoButtonSecondary removeCar = findViewById(R.id.dr_remove_car);

        // Sets the starting state by hand, because the text watcher is attached after setText and
        // never sees the initial text.
        if (registrationNumber.length() > 0){
            removeCar.setVisibility(View.VISIBLE);

            addCar.setAlpha(1f);
            addCar.setEnabled(true);
            addCar.setClickable(true);
        } else {
            removeCar.setVisibility(View.GONE);

            addCar.setAlpha(0.5f);
            addCar.setEnabled(false);
            addCar.setClickable(false);

        }

        EditText regNumber = findViewById(R.id.dr_registration_number);
        regNumber.setText(this.registrationNumber);
        // The filter is set after setText, so the initial number is shown as given and only later
        // edits are turned to upper case.
        regNumber.setFilters(new InputFilter[] {
                new  InputFilter.AllCaps()
        });
        regNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only an empty field disables Add; a field holding only spaces counts as text.
                // Remove's visibility is never changed after the initial setup.
                if(regNumber.getText().toString().length() == 0){
                    addCar.setAlpha(0.5f);
                    addCar.setEnabled(false);
                    addCar.setClickable(false);
                } else {
                    addCar.setAlpha(1f);
                    addCar.setEnabled(true);
                    addCar.setClickable(true);
                }
            }
        });


        ((ImageView) findViewById(R.id.dr_close)).setOnClickListener(view -> {
            this.dismiss();
        });
        // With a null listener the click does nothing and the dialog stays open. Otherwise the
        // text is passed exactly as shown, untrimmed, and the dialog closes.
        addCar.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if(dialogRegistrationNumberListener != null){
                dialogRegistrationNumberListener.onCarAdded(regNumber.getText().toString());
                this.dismiss();
            }
        }));
        removeCar.setOnClickListener(new TrackedViewOnClickListener(view -> {
            if(dialogRegistrationNumberListener != null){
                dialogRegistrationNumberListener.onCarRemoved();
                this.dismiss();
            }
        }));

    }
}
