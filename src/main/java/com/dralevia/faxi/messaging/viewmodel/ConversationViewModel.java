/*
 * Keeps the state of one conversation screen: the Message objects from the server or local
 * storage, and the ConversationItem rows built from them. loadMessages fetches a page,
 * readMessages turns it into rows and reports unread incoming messages, and updateReads then marks
 * those read on the server. sendMessage posts a message, and on an "ok" reply updateConversation
 * stores it and appends a row. Each call returns a fresh LiveData carrying
 * ConversationMessageHelper flags, and shouldUpdate tells the screen that the rows changed.
 */
package com.dralevia.faxi.messaging.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.VolleyError;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.messaging.ConversationItem;
import com.dralevia.faxi.messaging.helpers.ConversationMessageHelper;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.FaxiAPIError;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.model.entities.User;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationViewModel extends ViewModel {
    private static final String TAG = "ConversationViewModel";

    /**
     * Replaced as a whole by each successful load, so it holds the latest page plus any messages
     * sent since.
     */
    private List<Message> messages = new ArrayList<>();
    /**
     * Rows for the list; the third ConversationItem argument is 0 for a message from the other
     * user and 1 for a message sent to them. Its size is the paging offset for the next load.
     */
    private ArrayList<ConversationItem> conversationItems = new ArrayList<>();
    private boolean shouldUpdate = false;
    /**
     * Stops loads from overlapping; a call made while this is set returns a LiveData that never
     * gets a value.
     */
    private boolean isLoadingMessages = false;

    // Method for load messages
    public LiveData<ConversationMessageHelper> loadMessages(Context context, final boolean loadMoreMsg, final int toUID) {
        final MutableLiveData<ConversationMessageHelper> data = new MutableLiveData<>();
        final ConversationMessageHelper conversationMessage = new ConversationMessageHelper(false, false, false);
        try {
            if (!isLoadingMessages) {
                isLoadingMessages = true;
                // When loading more, the offset is the number of rows already built: with 30 rows,
                // the request starts at 30.
                int from = 0;
                if (loadMoreMsg) {
                    from = conversationItems.size();
                }

                NetworkController.getInstance().loadSingleConversation(new NetworkController.MessagesListServerCallback() {
                    @Override
                    public void onSuccessResponse(List<Message> messagesResponse) {
                        messages.clear();
                        messages = messagesResponse;

                        // readMessages adds rows for the new page. Unread incoming messages are
                        // marked read on the server only on a first load, not while paging back.
                        if (messages.size() > 0) {
                            boolean hasUnread = readMessages(context, toUID);
                            if (!loadMoreMsg && hasUnread) {
                                updateReads(toUID);
                            }
                        }
                        isLoadingMessages = false;
                        // Flags: network success, rc ok, no error.
                        conversationMessage.setValues(true, true, false);
                        data.setValue(conversationMessage);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Reported as a network failure with no error flag.
                        conversationMessage.setValues(false, true, false);
                        // For failures other than FaxiAPIError, and only when no messages are held
                        // yet, stored messages are shown instead; notFaxiError lets the screen
                        // tell this case apart.
                        if (!(error instanceof FaxiAPIError)) {
                            conversationMessage.setNotFaxiError(true);
                            if (messages.size() == 0) {
                                // This lookup can return null, in which case messages is reset
                                // to an empty list.
                                messages = UserHelper.getMessageByUserId(toUID);
                                if (messages != null) {
                                    Logger.e(TAG, "Load messages from database, count : " + messages.size());
                                    readMessages(context, toUID);
                                } else {
                                    messages = new ArrayList<>();
                                }
                            }
                        }
                        // The flag is cleared before setValue so that an observer reacting to the
                        // result can start a new load.
                        isLoadingMessages = false;
                        data.setValue(conversationMessage);
                    }
                }, String.valueOf(toUID), from);
            }
        } catch (NullPointerException e) {
            Logger.error("FaxiAPIError: " + e.toString());
            e.printStackTrace();
            // A NullPointerException while starting the request reaches the observer as (true,
            // true, true), so only the error flag marks it.
            conversationMessage.setValues(true, true, true);
            data.setValue(conversationMessage);
        }
        return data;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public ArrayList<ConversationItem> getConversationItems() {
        return conversationItems;
    }

    public boolean isShouldUpdate() {
        return shouldUpdate;
    }

    public void setShouldUpdate(boolean shouldUpdate) {
        this.shouldUpdate = shouldUpdate;
    }

    /**
     * Update conversation
     *
     * @param context context
     * @param messageId id of message
     * @param fromUID sender id
     * @param text text message
     * @param userLogin user login
     * @param UID user id
     */
    public void updateConversation(Context context, int messageId, int fromUID, String text, String userLogin, int UID) {
        // The timestamp uses UTC, a fixed pattern and the US locale, so it does not depend on the
        // device's time zone or locale.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormat.format(Calendar.getInstance().getTime());
        // The sender name stays empty if no user is logged in.
        String login = "";
        User currentUser = UserHelper.getUser();
        if (currentUser != null) {
            login = currentUser.getLogin();
        }

        Message message = new Message();
        message.setId(messageId);
        message.setText(text);
        message.setTs(date);
        message.setFromName(login);
        message.setFromId(fromUID);
        message.setFromKind("user");
        message.setToName(userLogin);
        message.setToId(UID);
        message.setToKind("user");
        // readMessages treats an empty read value as unread, but only for incoming messages, so
        // this outgoing message is never counted.
        message.setRead("");
        message.setKind("message");

        // The message is saved locally, added to messages, and shown as an outgoing row (type 1)
        // at the end of the list; shouldUpdate then marks the list as changed.
        UserHelper.saveMessage(message);
        messages.add(message);
        ConversationItem msgToAdapter = new ConversationItem(text, Utils.formatDateTime(context, message.getTs()), 1);
        conversationItems.add(msgToAdapter);
        shouldUpdate = true;
    }

    /**
     * Make call to NetworkController to update reads, if it necessary
     *
     * @param userId user id
     */
    public void updateReads(final int userId) {
        // Set before the request. Both callbacks ignore the result, so the local rows do not
        // depend on whether marking as read worked.
        shouldUpdate = true;
        NetworkController.getInstance().updateReadMessages(String.valueOf(userId), new NetworkController.JsonServerCallback() {
            @Override
            public void onSuccessResponse(JSONObject response) {
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Add all messages to list
     *
     * @param context context
     * @param userId user id
     * @return does message has unread
     */
    private boolean readMessages(Context context, int userId) {
        // Walks messages in order and inserts each row at index 0, so the rows come out reversed:
        // messages a, b, c give rows c, b, a, placed before any rows already there. Messages that
        // are neither from nor to userId are skipped. Returns true if any incoming message has an
        // empty read value.
        boolean hasUnread = false;
        for (int i = 0; i < messages.size(); i++) {
            ConversationItem item;
            if (messages.get(i).getFromId() == userId) {
                item = new ConversationItem(messages.get(i).getText(),
                        Utils.formatDateTime(context, messages.get(i).getTs()), 0);

                conversationItems.add(0, item);
                // getRead must not return null here, or equals throws.
                if (messages.get(i).getRead().equals("")) {
                    hasUnread = true;
                }
            } else if (messages.get(i).getToId() == userId) {
                item = new ConversationItem(messages.get(i).getText(),
                        Utils.formatDateTime(context, messages.get(i).getTs()), 1);

                conversationItems.add(0, item);
            }
        }
        return hasUnread;
    }

    /**
     * Make server call to send message, if request success, update conversation
     *
     * @param context context
     * @param toUID recipient id
     * @param messageText text message
     * @param screenName user login
     * @return object of response class
     */
    public LiveData<ConversationMessageHelper> sendMessage(final Context context, final int toUID,
                                                     final String messageText, final String screenName) {
        final MutableLiveData<ConversationMessageHelper> data = new MutableLiveData<>();
        // Starts with the error flag set. If no user is logged in, no request is made and the
        // LiveData never gets a value.
        final ConversationMessageHelper conversationMessage = new ConversationMessageHelper(false, false, true);
        User currentUser = UserHelper.getUser();
        if (currentUser != null) {
            // The logged-in user's ID is parsed as a decimal int and stored as the sender.
            final int uid = Integer.parseInt(currentUser.getId());
            String toID = Integer.toString(toUID);
            NetworkController.getInstance().sendMessage(messageText, toID, new NetworkController.JsonServerCallback() {

                @Override
                public void onSuccessResponse(JSONObject response) {
                    try {
                        int messageId;
                        // An rc of "ok" means the message was sent: the event is tracked, the
                        // server-assigned id is read, and the message is added locally. Any other
                        // rc gives (true, false, false).
                        if (response.getString("rc").equals("ok")) {
                            FirebaseEvents.trackMessageSent();
                            messageId = response.getInt("id");
                            updateConversation(context, messageId, uid, messageText,
                                    screenName, toUID);
                            conversationMessage.setValues(true, true, false);
                        } else {
                            conversationMessage.setValues(true, false, false);
                        }
                        data.setValue(conversationMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that lacks rc or id reports (true, false, true).
                        conversationMessage.setValues(true, false, true);
                        data.setValue(conversationMessage);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network failure reports all three flags as false.
                    conversationMessage.setValues(false, false, false);
                    data.setValue(conversationMessage);
                }
            });
        }
        return data;
    }
}
