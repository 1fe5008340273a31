/*
 * Activity that lets the user type a reply to a message shown in a notification. onCreate reads
 * the sender, title, notification id and recipient id from the launching intent, and the current
 * user from UserHelper. Pressing send with non-empty text starts the network request, cancels the
 * notification and finishes the activity. The server callback then broadcasts a refresh request
 * and, when the reply is accepted, stores a local copy and broadcasts its id.
 */
package com.dralevia.faxi.dialogs;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.dralevia.faxi.R;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoButtonSecondary;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReplyPopup extends LokaliseActivity {

    /**
     * Local-broadcast action and extra key; every successful response sends this action with the
     * value CHECK_MESSAGES, whatever rc says.
     */
    public static final String MESSAGE_REQUEST = "com.dralevia.activities.MessageReplyPopup.MESSAGE_REQUEST";
    public static final String MESSAGE_RESULT = "com.dralevia.activities.MessageReplyPopup.MESSAGE_RESULT";
    private TextView messageFrom, messageSender;
    private EditText messageTo;
    private String userLogin, touid, name, uid;
    /**
     * Notification to cancel on send; -1 when the intent carries no nID.
     */
    private int nID;
    /**
     * Set in onStart and used by the network callback, so sendMessage relies on onStart having run
     * first.
     */
    private LocalBroadcastManager broadcaster;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_reply_popup);

        messageSender = findViewById(R.id.messageSender);
        messageFrom = findViewById(R.id.messageFrom);
        messageTo = findViewById(R.id.messageTo);
        KintoButtonSecondary messageSend = findViewById(R.id.messageSend);


        messageSend.setOnClickListener(new TrackedViewOnClickListener(view -> {
            // Empty text shows a toast and leaves the activity open.
            if (messageTo.getText().length() > 0) {
                sendMessage();
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(nID);
                finish();

            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.MessageReply_error_notext), Toast.LENGTH_SHORT).show();
            }

        }));
        populateData();


    }

    @Override
    protected void onStart() {
        super.onStart();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    private void populateData() {
        // The key names must match the extras set by whatever launches this activity; a missing
        // string extra leaves null here.
        String uname = getIntent().getStringExtra("GroupViewHolder");
        messageFrom.setText(uname);
        userLogin = getIntent().getStringExtra("Sender");
        String msgTitle = getIntent().getStringExtra("Tittle");
        messageSender.setText(msgTitle);
        nID = getIntent().getIntExtra("nID", -1);
        touid = getIntent().getStringExtra("touid");

        // With no current user, uid and name fall back to empty strings. A later
        // Integer.parseInt("") then throws NumberFormatException, which onSuccessResponse catches,
        // so no local copy is saved.
        try {
            uid = UserHelper.getUser().getId();
            name = UserHelper.getUser().getLogin();
        } catch (NullPointerException ex) {
            uid = "";
            name = "";
        }
    }

    private void sendMessage() {
        NetworkController.getInstance().sendMessage(messageTo.getText().toString(), touid, new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject result) {
                // Sent before rc is checked, so listeners refresh messages even when the server
                // rejects the reply.
                Intent intent = new Intent(MESSAGE_REQUEST);
                intent.putExtra(MESSAGE_RESULT, "CHECK_MESSAGES");
                broadcaster.sendBroadcast(intent);

                try {
                    // Only an rc equal to ok, together with an integer id, leads to a local copy;
                    // a missing key throws JSONException, which is logged.
                    String rc = result.getString("rc");
                    if (rc.equals("ok")) {
                        int id = result.getInt("id");
                        broadcastMessageSent(id);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error("JSONException: " + e.toString());
                } catch (NumberFormatException e) {
                    Logger.error("NumberFormatException: " + e.toString());
                }


            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error("API FaxiAPIError " + error);

            }
        });
    }


    /**
     * Stores a local copy of the sent message, stamped with the device's local time. It then
     * announces the message id with a broadcast to this app.
     */
    private void broadcastMessageSent(int msgID) {
        // Locale.US keeps ASCII digits whatever the device locale; the pattern gives zero-padded
        // year-month-day hour:minute:second text.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String dateTime = df.format(Calendar.getInstance().getTime());
        Message msgSent = new Message();
        msgSent.setId(msgID);
        msgSent.setTs(dateTime);
        msgSent.setText(messageTo.getText().toString());
        msgSent.setRead("");
        // Both ids are parsed from strings; an empty or null uid or touid throws
        // NumberFormatException, which reaches the catch in onSuccessResponse.
        msgSent.setFromId(Integer.parseInt(uid));
        msgSent.setFromKind("user");
        msgSent.setFromName(name);
        msgSent.setToId(Integer.parseInt(touid));
        msgSent.setToKind("user");
        msgSent.setToName(userLogin);
        msgSent.setKind("message");
        UserHelper.saveMessage(msgSent);

        Intent messageReceivedIntent = new Intent();
        messageReceivedIntent
                .putExtra("com.dralevia.faxi.FcmService.MSG_RESULT", String.valueOf(msgID))
                .putExtra("com.dralevia.faxi.FcmService.MSG_TYPE", true)
                .setAction("com.dralevia.faxi.FcmService.MSG_ACTION")
                .setPackage(getPackageName());
        sendBroadcast(messageReceivedIntent);

    }

}
