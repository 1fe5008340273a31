/*
 * Takes a user id from a text field and requests that user from the server with a hijack query
 * flag. On success it saves the returned entity as a User through UserHelper and then tells the
 * optional HijackUserInterface. On failure it shows a connection error toast and tells the
 * interface of the error instead. Both outcomes dismiss the dialog. The interface field is read
 * only when the response arrives, so setHijackUserInterface may be called any time before then.
 */
package com.dralevia.faxi.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.StaticConstants;

import java.util.Objects;

/**
 * Dev option: loads another user by id with the current session and stores that user as the
 * signed-in one.
 */
public class HiJackUserDialog extends Dialog {

    private static final String TAG = "HiJackUserDialog";

    private final Context context;
    private HijackUserInterface hijackUserInterface;

    public HiJackUserDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    public void setHijackUserInterface(HijackUserInterface hijackUserInterface) {
        this.hijackUserInterface = hijackUserInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hijack_user);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);

        EditText userId = findViewById(R.id.hju_user_id);
        findViewById(R.id.hju_done).setOnClickListener(v -> {
            String id = userId.getText().toString().trim();
            // Only surrounding whitespace is trimmed; an empty id shows a hint and leaves the
            // dialog open without any request.
            if (id.isEmpty()) {
                Toast.makeText(context, R.string.hju_enter_user_id, Toast.LENGTH_SHORT).show();
            } else {
                hiJackUser(id);
            }
        });
    }

    private void hiJackUser(String id) {
        // Uri.encode escapes characters such as / or ? in the typed id so it stays one path
        // segment; for id 42 the path is /api/user/42 followed by the fixed query.
        String url = StaticConstants.getServer(context) + "/api/user/" + Uri.encode(id) + "?hijack=1&app=A";
        NetworkController.getInstance().hiJackUser(url, new NetworkController.EntityServerCallback() {
            @Override
            public void onSuccessResponse(Entity entity) {
                Logger.debug(TAG, "User " + id + " hijacked");
                // The entity is cast to User without a check, so this callback expects hiJackUser
                // to answer with a User.
                UserHelper.saveOrUpdate((User) entity);
                dismiss();
                if (hijackUserInterface != null) {
                    hijackUserInterface.onUserHijackedSuccessfully();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(TAG, "Hijacking user " + id + " failed");
                Toast.makeText(context, R.string.connection_error, Toast.LENGTH_SHORT).show();
                dismiss();
                if (hijackUserInterface != null) {
                    hijackUserInterface.onUserHijackingError();
                }
            }
        });
    }

    public interface HijackUserInterface {
        void onUserHijackedSuccessfully();

        void onUserHijackingError();
    }
}
