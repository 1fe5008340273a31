/*
 * Lets the user pick one or more message recipients and send them a message, then returns a result
 * to the screen that started it. Recipients come from the view model's search terms through an
 * autocomplete field. They are either picked from the dropdown or taken as the first suggestion
 * when the keyboard search key is pressed. They are added without duplicates to the view model's
 * found-recipients list, which is shown below. The send component calls sendMessage, which
 * observes the response and finishes with RESULT_OK; back and up finish with RESULT_CANCELED.
 */
package com.dralevia.faxi.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.messaging.helpers.NewMessageResponseHelper;
import com.dralevia.faxi.messaging.viewmodel.NewMessageViewModel;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSendMessage;

public class NewMessageActivity extends LokaliseActivity {

    private NewMessageViewModel newMessageViewModel;
    private KintoSendMessage kintoSendMessage;
    private AutoCompleteTextView recipientSearch;
    private ListView recipientList;
    private RecipientAdapter recipientAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_message);
        initUI();
        setup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirebaseScreenHit.trackNewMessageActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Cancelling hands back the launching intent with no extras added.
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
        super.onBackPressed();
    }

    private void initUI() {
        kintoSendMessage = findViewById(R.id.new_message_send_component);
        recipientSearch = findViewById(R.id.new_message_recipient_search);
        recipientList = findViewById(R.id.new_message_recipient_list);

        kintoSendMessage.setSendMessageInterface(new KintoSendMessage.SendMessageInterface() {
            @Override
            public void onTextChanged(String text) {

            }

            @Override
            public void sendButtonPressed(String msgText) {
                sendMessage(msgText);
            }
        });
    }

    private void setup() {
        newMessageViewModel = new NewMessageViewModel();
        recipientAdapter = new RecipientAdapter(this, newMessageViewModel.getFoundRecipients());
        recipientList.setAdapter(recipientAdapter);

        final MessagesSearchAdapter adapter = new MessagesSearchAdapter(this, android.R.layout.simple_dropdown_item_1line, newMessageViewModel.getSearchTerms());
        recipientSearch.setAdapter(adapter);
        // Suggestions start after one typed character.
        recipientSearch.setThreshold(1);

        // search action on the keyboard
        recipientSearch.setOnEditorActionListener((textView, id, event) -> {
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                Utils.hideKeyboard(NewMessageActivity.this, textView);
                // When the search key is pressed with text entered, the first filtered suggestion
                // is taken. For example, typing "jo" with suggestions John and Joan adds John.
                // With no suggestion, nothing is added.
                if (!recipientSearch.getText().toString().equalsIgnoreCase("")) {
                    String item = "";
                    if (!adapter.isEmpty()) {
                        item = ((MessageSearchItem) adapter.getItem(0)).getUserName();
                        recipientSearch.setText(item);
                        searchCompleted(adapter.getItem(0));
                    }
                }
                return true;
            }
            return false;
        });

        // select from auto complete
        recipientSearch.setOnItemClickListener((adapterView, view, i, l) -> {
            Utils.hideKeyboard(NewMessageActivity.this, view);
            // A dropdown pick adds the tapped suggestion.
            searchCompleted(adapter.getItem(i));
        });
    }

    private void searchCompleted(MessageSearchItem item) {
        recipientSearch.setText("");
        // The duplicate check uses MessageSearchItem's equals; a repeat only shows a toast.
        if (!newMessageViewModel.getFoundRecipients().contains(item)) {
            newMessageViewModel.getFoundRecipients().add(item);
            recipientAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.duplicate_reciepent), Toast.LENGTH_SHORT).show();
        }
    }

    private void sendMessage(String messageText) {
        // With no recipient, nothing is sent, and the send component is told the send failed so it
        // can be used again.
        if (newMessageViewModel.getFoundRecipients().isEmpty()) {
            kintoSendMessage.notifySendingProcessed(false);
            Toast.makeText(getApplicationContext(), getString(R.string.message_add_recipient), Toast.LENGTH_SHORT).show();
            return;
        }
        // The last-added recipient's id marks which response finishes a send to several
        // recipients.
        String lastToUserID = ((MessageSearchItem) newMessageViewModel.getFoundRecipients().get(newMessageViewModel.getFoundRecipients().size() - 1)).getUserID();
        String userID = UserHelper.getUser().getId();
        // Only the text and the id from UserHelper.getUser() are passed here.
        newMessageViewModel.sendMessage(messageText, userID).observe(this, new Observer<NewMessageResponseHelper>() {
            @Override
            public void onChanged(NewMessageResponseHelper response) {
                // An error, an unsuccessful response or a non-OK rc re-enables sending as failed.
                if (!response.isError()) {
                    if (response.isResponseSuccess()) {
                        if (response.isRcOk()) {
                            kintoSendMessage.notifySendingProcessed(true);
                            // With one recipient, the result carries the recipient's login and id
                            // so the caller can open that conversation. The to-UID must parse as a
                            // decimal integer, or parseInt throws.
                            if (newMessageViewModel.getFoundRecipients().size() == 1) {
                                goToConversation(response.getUserLogin(), Integer.parseInt(response.getToUID()));
                            } else {
                                // With several recipients, the activity stays open until the
                                // response whose to-UID matches the last-added recipient, then
                                // returns with only a refresh request.
                                if (response.getToUID().equals(lastToUserID)) {
                                    goToMessages();
                                }
                            }
                        } else {
                            kintoSendMessage.notifySendingProcessed(false);
                            Toast.makeText(getApplicationContext(), getString(R.string.message_sending_error), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        kintoSendMessage.notifySendingProcessed(false);
                        Toast.makeText(getApplicationContext(), getString(R.string.message_sending_error), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    kintoSendMessage.notifySendingProcessed(false);
                }
            }
        });
    }

    private void goToConversation(String name, int userID) {
        // Reuses the launching intent as the result, adding the refresh flag and the
        // conversation's name, with the id as a string.
        Intent intent = getIntent();
        intent.putExtra("refreshMessages", true);
        intent.putExtra("name", name);
        intent.putExtra("to_id", String.valueOf(userID));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void goToMessages() {
        // The result has only the refresh flag, so the caller reloads its list without opening a
        // conversation.
        Intent intent = getIntent();
        intent.putExtra("refreshMessages", true);
        setResult(RESULT_OK, intent);
        finish();
    }
}
