/*
 * Backs the new-message screen: it builds autocomplete entries from the stored recipient list,
 * keeps the recipients the user has picked, and sends one message text to each of them. The
 * constructor fills searchTerms and an ID-to-login map from UserHelper. sendMessage looks up each
 * picked recipient's login in that map and posts one request per recipient. Each accepted message
 * is saved locally through updateConversation, and every outcome is reported as a
 * NewMessageResponseHelper on one shared LiveData.
 */
package com.dralevia.faxi.messaging.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.VolleyError;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.messaging.MessageSearchItem;
import com.dralevia.faxi.messaging.helpers.NewMessageResponseHelper;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageViewModel extends ViewModel {
    // private array of recipients entered by the user
    private final ArrayList<MessageSearchItem> foundRecipients = new ArrayList<>();
    // private array of search items for EditText autocomplete
    private final ArrayList<MessageSearchItem> searchTerms = new ArrayList<>();
    // private map of recipient IDs to their logins
    private final HashMap<String, String> searchMapLogin = new HashMap<>();
    /**
     * Read once at construction; getName uses it to choose between a name with initial and a
     * login.
     */
    private final Organisation selectedOrganisation;

    /**
     * The search data is built only here, once per view model instance.
     */
    public NewMessageViewModel() {
        int id;
        String login;
        List<Recipient> recipients = UserHelper.getRecipientList(); //local array with all recipients
        selectedOrganisation = UserHelper.getSelectedOrganisation();

        // Filling searchTerms array with additional information for search
        if (!recipients.equals(Collections.emptyList())) {
            for (Recipient recipient : recipients) {
                id = recipient.getId();
                login = recipient.getLogin();

                //Additional information for display search results in autocomplete
                searchTerms.add(new MessageSearchItem(getName(recipient), String.valueOf(id)));
                // Keyed by the ID as a string, the same string passed as the search item's second
                // argument, so sendMessage can find a picked recipient's login.
                searchMapLogin.put(String.valueOf(id), login);
            }
        }
    }

    public ArrayList<MessageSearchItem> getFoundRecipients() {
        return foundRecipients;
    }

    public ArrayList<MessageSearchItem> getSearchTerms() {
        return searchTerms;
    }

    /**
     * Sends one request per picked recipient. All results go to the same LiveData, each tagged
     * with its login and ID so the observer can tell them apart. With no recipients picked, the
     * LiveData never gets a value. uid is the sender's ID as a decimal string.
     */
    public LiveData<NewMessageResponseHelper> sendMessage(final String messageText, final String uid) {
        final MutableLiveData<NewMessageResponseHelper> data = new MutableLiveData<>();
        for(MessageSearchItem item : foundRecipients) {
            final String toID = item.getUserID();
            // Null if the ID is not in the map; the login is then null both in the result and in
            // the saved message.
            final String userLogin = searchMapLogin.get(toID);
            // A missing ID is reported at once as (false, false, true), and no request is sent.
            if (toID != null) {
                NetworkController.getInstance().sendMessage(messageText, toID, new NetworkController.JsonServerCallback() {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        try {
                            int messageId;
                            NewMessageResponseHelper response2;
                            // An rc of "ok" tracks the event and saves the message locally with
                            // the server-assigned id; any other rc reports (true, false, false).
                            if(response.getString("rc").equals("ok")) {
                                response2 = new NewMessageResponseHelper(userLogin, toID, true, true, false);

                                FirebaseEvents.trackMessageSent();
                                messageId = response.getInt("id");
                                //Update current conversation
                                updateConversation(messageText, messageId, uid, userLogin, toID);
                            } else {
                                response2 = new NewMessageResponseHelper(userLogin, toID, true, false, false);
                            }
                            data.setValue(response2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that lacks rc or id.
                            NewMessageResponseHelper response2 = new NewMessageResponseHelper(userLogin, toID, true, false,true);
                            data.setValue(response2);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure reports all three flags as false.
                        NewMessageResponseHelper response2 = new NewMessageResponseHelper(userLogin, toID, false, false,false);
                        data.setValue(response2);
                    }
                });
            } else {
                NewMessageResponseHelper response2 = new NewMessageResponseHelper(userLogin, toID, false, false,true);
                data.setValue(response2);
            }
        }
        return data;
    }

    /**
     * Creates a name for search
     *
     * @param recipient recipient to build the name for
     * @return search name for autocomplete
     */
    private String getName(Recipient recipient) {
        // Builds the first name plus the initial of the name only when both are non-empty and the
        // selected organisation allows full names: first name Sam and name Reed give "Sam R".
        // Otherwise the login is used.
        String name;

        if (recipient.getFirstName() != null &&
                !recipient.getFirstName().equals("") &&
                recipient.getName() != null &&
                !recipient.getName().equals("") &&
                selectedOrganisation != null &&
                Utils.showFullName(selectedOrganisation.getId())) {

            name = recipient.getFirstName()
                    + " "
                    + recipient.getName().substring(0, 1);

        } else {
            name = recipient.getLogin();
        }

        return name;
    }

    /**
     * Update conversation, save message
     *
     * @param messageText text of message
     * @param messageId id of message
     * @param fromUID sender id
     * @param fromName recipient login
     * @param toUID recipient id
     */
    private void updateConversation(String messageText, int messageId, String fromUID, String fromName, String toUID) {
        // The timestamp uses UTC, a fixed pattern and the US locale, independent of device
        // settings.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormat.format(Calendar.getInstance().getTime());
        Message message = new Message();
        message.setId(messageId);
        message.setText(messageText);
        message.setTs(date);
        // The sender name comes from the logged-in user, and both IDs are parsed from decimal
        // strings.
        message.setFromName(UserHelper.getUser().getLogin());
        message.setFromId(Integer.parseInt(fromUID));
        message.setFromKind("user");
        message.setToName(fromName);
        message.setToId(Integer.parseInt(toUID));
        message.setToKind("user");
        message.setRead("");
        message.setKind("message");

        // The message is only stored through UserHelper; this view model keeps no message list of
        // its own.
        UserHelper.saveMessage(message);
    }
}
