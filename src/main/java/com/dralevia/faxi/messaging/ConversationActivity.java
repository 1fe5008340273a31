/*
 * Shows a one-to-one message thread with the user whose id arrives in the "to_id" extra, loading
 * and sending messages through ConversationViewModel. The adapter displays the view model's
 * conversation item list, so each load, send or pushed message changes that list and then notifies
 * the adapter. Messages are reloaded in every onResume and older pages are fetched when the
 * endless scroll listener fires. A broadcast receiver, registered in onResume and unregistered in
 * onPause, appends pushed messages that belong to this thread. On leaving, the result intent
 * carries "refreshMessages" from the view model's update flag.
 */
package com.dralevia.faxi.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralevia.faxi.R;
import com.dralevia.faxi.discoveryMap.helpers.UserProfileBottomSheet;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.journeys.helpers.NotificationView;
import com.dralevia.faxi.messaging.viewmodel.ConversationViewModel;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.Home;
import com.dralevia.faxi.model.entities.Message;
import com.dralevia.faxi.model.entities.Organisation;
import com.dralevia.faxi.model.entities.Recipient;
import com.dralevia.faxi.navigation.LokaliseActivity;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.EndlessRecyclerViewScrollListener;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoSendMessage;
import com.dralevia.faxi.utils.ui.kintoComponents.KintoToolbar;

public class ConversationActivity extends LokaliseActivity {

    private static final String TAG = "ConversationActivity";

    private RecyclerView conversationList;
    private ConversationsRecyclerAdapter conversationAdapter;
    private TextView suggestion;
    /**
     * Set only by checkSuggestions; while true, typing hides the suggestion and clearing the text
     * shows it again.
     */
    private boolean shouldShowSuggestion = false;
    private KintoSendMessage kintoSendMessage;
    /**
     * Read from the "disable_sending" extra; when true, the footer and send component are
     * disabled, no send callback is set and checkSuggestions keeps the suggestion hidden.
     */
    private boolean disableSending = false;
    private NotificationView notificationView;
    private UserProfileBottomSheet userProfileBottomSheet;
    ConversationViewModel conversationViewModel;

    /**
     * Taken from the "name" extra; it is the title fallback in getName, the name passed to
     * sendMessage, and the value pushed messages must match as sender or receiver to be appended.
     */
    private String screenName = "";
    private int toUID;
    /**
     * Stays null when no organisation is selected or it has no home for toUID; a title tap then
     * shows a notification instead of the profile sheet.
     */
    private Home home = null;

    private BroadcastReceiver receiver;
    /**
     * Message id from the last broadcast, or null when the broadcast had none.
     */
    private String notifId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        conversationViewModel = new ConversationViewModel();
        screenName = getIntent().getStringExtra("name");
        // The "to_id" extra must be a decimal integer string; a null or non-numeric value makes
        // parseInt throw, and creation fails.
        toUID = Integer.parseInt(getIntent().getStringExtra("to_id"));
        disableSending = getIntent().getBooleanExtra("disable_sending", false);
        Organisation organisation = UserHelper.getSelectedOrganisation();
        if(organisation!=null)
            home = UserHelper.getHomeInOrganisation(String.valueOf(toUID),organisation.getId());

        KintoToolbar toolbar = findViewById(R.id.conversation_toolbar);
        toolbar.setTitleClickListener(v -> {
            if (home != null) {
                userProfileBottomSheet.expand(home, false,this);
            } else {
                // Type 7 is the value onActionSecond checks to hide this notification again.
                notificationView.showNotificationWithOneAction(7,getString(R.string.profile_unavailable_title),
                        getString(R.string.profile_unavailable_description),
                        "tag_different_community_notification");
            }
        });
        toolbar.setTitle(getName(toUID));

        // initUI creates the list, adapter and notification view that the title listener, the
        // receiver and onResume's load rely on.
        initUI();

        // Appends incoming push messages that belong to this conversation
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("com.dralevia.faxi.FcmService.MSG_RESULT")) {
                    notifId = intent.getStringExtra("com.dralevia.faxi.FcmService.MSG_RESULT");
                } else {
                    notifId = null;
                }
                // 0 unless the broadcast carries MSG_TYPE; true maps to 1, which the adapter draws
                // as a sent bubble, and false maps to 0, drawn as received.
                int type = 0;
                if (intent.hasExtra("com.dralevia.faxi.FcmService.MSG_TYPE"))
                    type = intent.getBooleanExtra("com.dralevia.faxi.FcmService.MSG_TYPE", false) ? 1 : 0;

                if (notifId != null && !notifId.equals("")) {
                    int mid;
                    try {
                        // A non-numeric id ends handling silently, so nothing is appended.
                        mid = Integer.parseInt(notifId);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Message deniedMessage = UserHelper.getMessageById(mid);
                    if (deniedMessage != null) {
                        // Only messages whose sender or receiver name equals screenName are added;
                        // others for different threads are ignored.
                        if (deniedMessage.getFromName().equals(screenName) || deniedMessage.getToName().equals(screenName)) {
                            conversationViewModel.getMessages().add(deniedMessage);
                            conversationViewModel.getConversationItems()
                                    .add(new ConversationItem(deniedMessage.getText(), Utils.formatDateTime(ConversationActivity.this, deniedMessage.getTs()), type));
                            // Moves the timestamp to the new last row: with 5 items, row 3 loses
                            // it and row 4 shows it; with 1 item, index -1 is ignored by showTs.
                            conversationAdapter.showTs(conversationViewModel.getConversationItems().size() - 2, false);
                            conversationAdapter.showTs(conversationViewModel.getConversationItems().size() - 1, true);
                            conversationAdapter.notifyDataSetChanged();
                            conversationList.smoothScrollToPosition(conversationViewModel.getConversationItems().size() - 1);
                            // Marks the thread read and flags that the caller should refresh its
                            // messages on return.
                            conversationViewModel.updateReads(toUID);
                            conversationViewModel.setShouldUpdate(true);
                        }
                    }
                }
            }
        };

    }

    @Override
    protected void onPause(){
        super.onPause();
        // Balances the registration done in each onResume.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }


    private void initUI() {

        conversationList = findViewById(R.id.conversation_list);
        final LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // Rows fill from the bottom, so the newest message sits at the bottom of the screen.
        llm.setStackFromEnd(true);
        conversationList.setLayoutManager(llm);
        // Fires when the user scrolls toward the top and requests an older page with
        // loadMessages(true).
        EndlessRecyclerViewScrollListener endlessRecyclerViewScrollListener =
                new EndlessRecyclerViewScrollListener(llm, false) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        loadMessages(true);
                    }
                };
        conversationList.addOnScrollListener(endlessRecyclerViewScrollListener);
        // The adapter is given the view model's item list, so later changes to that list show up
        // after a notify call.
        conversationAdapter = new ConversationsRecyclerAdapter(conversationViewModel.getConversationItems());
        conversationList.setAdapter(conversationAdapter);

        suggestion = findViewById(R.id.msg_suggestion);
        kintoSendMessage = findViewById(R.id.msg_send_message_component);
        if (disableSending) {
            (findViewById(R.id.conversation_footer)).setEnabled(false);
            kintoSendMessage.setEnabled(false);
        } else {
            kintoSendMessage.setSendMessageInterface(new KintoSendMessage.SendMessageInterface() {
                @Override
                public void sendButtonPressed(String message) {
                    sendMessage(message);
                }

                @Override
                public void onTextChanged(String text) {
                    if (shouldShowSuggestion) {
                        if (text.length() > 0)
                            suggestion.setVisibility(View.GONE);
                        else
                            suggestion.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Tapping the suggestion copies its text into the input without sending it.
            suggestion.setOnClickListener(new TrackedViewOnClickListener(v -> {
                FirebaseEvents.trackSuggestedMessageClick();
                kintoSendMessage.setCurrentText(suggestion.getText().toString());
            }));
            suggestion.setText(R.string.msg_suggestion_to_carpool);
        }

        notificationView = findViewById(R.id.conversation_notification);
        notificationView.setOnCurrentStatusListener(new NotificationView.OnCurrentStatusListener() {
            @Override
            public void onActionFirstClick(int type) {}

            @Override
            public void onActionSecond(int type) {
                // Only the type 7 notification from the title listener is dismissed by its second
                // action.
                if (type == 7) {
                    notificationView.hideNotificationView();
                }
            }
        });

        userProfileBottomSheet = findViewById(R.id.user_profile_bottom_sheet_view);
        // Every callback is empty; the sheet is only used to show a profile.
        userProfileBottomSheet.setUserProfileBottomSheetInterface(new UserProfileBottomSheet.UserProfileBottomSheetInterface() {
            @Override
            public void onStateExpanded(int state) {

            }

            @Override
            public void onStateHidden() {

            }

            @Override
            public void onSizeChanged(int size) {

            }

            @Override
            public void onPictureClicked(Home home, String url) {

            }

            @Override
            public void onSendMessage(Home home) {

            }

            @Override
            public void deselectCluster() {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A full reload on each resume, which clears the shown list first.
        loadMessages(false);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dralevia.faxi.FcmService.MSG_ACTION");
        // Not exported, so broadcasts from other apps are not delivered to this receiver.
        registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        FirebaseScreenHit.trackConversationActivity(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = getIntent();
            // True at least after a pushed message was appended, so the caller knows to refresh
            // its list.
            intent.putExtra("refreshMessages", conversationViewModel.isShouldUpdate());
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Utils.hideKeyboard(this,kintoSendMessage);
        Intent intent = getIntent();
        intent.putExtra("refreshMessages", conversationViewModel.isShouldUpdate());
        setResult(RESULT_OK, intent);
        notificationView.hideNotificationView();
        // The activity finishes 250 ms after the notification hide call instead of at once.
        new Handler().postDelayed(() -> {
            finish();
        },250);
    }

    private void loadMessages(boolean scrollUp) {
        // Item count before loading; used after a page of older messages to keep the view in
        // place.
        int diff = conversationViewModel.getConversationItems().size();
        if (!scrollUp) {
            // A fresh load empties the shared list and notifies at once, so the adapter never
            // binds rows that are gone.
            conversationViewModel.getConversationItems().clear();
            conversationAdapter.notifyDataSetChanged();
        }
        conversationViewModel.loadMessages(this, scrollUp ,toUID).observe(this, conversationMessageWrapper -> {
            if(!conversationMessageWrapper.isError()) {
                if (conversationMessageWrapper.isResponseSuccess()) {
                    if (scrollUp) {
                        conversationAdapter.notifyDataSetChanged();
                        // Scrolls to the number of newly added rows: 20 items before and 35 after
                        // scrolls to position 15.
                        conversationList.scrollToPosition(conversationViewModel.getConversationItems().size() - diff);
                    } else {
                        // After a fresh load, only the last message shows its timestamp.
                        conversationAdapter.showTs(conversationViewModel.getConversationItems().size()-1,true);
                        conversationAdapter.notifyDataSetChanged();
                        checkSuggestions();
                    }
                } else {
                    // On an unsuccessful response, the adapter is refreshed only for the
                    // isNotFaxiError case, but suggestions are rechecked either way.
                    if(conversationMessageWrapper.isNotFaxiError())
                        conversationAdapter.notifyDataSetChanged();
                    checkSuggestions();
                }
            }
        });
    }


    private void sendMessage(String message) {
        conversationViewModel.sendMessage(this, toUID, message, screenName).observe(this, conversationMessageWrapper -> {
            if(!conversationMessageWrapper.isError()) {
                if (conversationMessageWrapper.isResponseSuccess()) {
                    // Only this path reports a processed send to the component; every other
                    // outcome reports false, and a toast appears only when the response succeeded
                    // but isRcOk is false.
                    if(conversationMessageWrapper.isRcOk()){
                        kintoSendMessage.notifySendingProcessed(true);
                        // Hides the previous last row's timestamp so only the newest message shows
                        // one.
                        if(conversationViewModel.getConversationItems().size()>1) {
                            conversationAdapter.showTs(conversationViewModel.getConversationItems().size() - 2,false);
                        }
                        conversationAdapter.showTs(conversationViewModel.getConversationItems().size()-1,true);
                        conversationAdapter.notifyDataSetChanged();
                        conversationList.smoothScrollToPosition(conversationViewModel.getConversationItems().size() - 1);
                        checkSuggestions();
                    } else{
                        kintoSendMessage.notifySendingProcessed(false);
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.message_sending_error),Toast.LENGTH_SHORT).show();
                    }
                } else {
                    kintoSendMessage.notifySendingProcessed(false);
                }
            } else{
                kintoSendMessage.notifySendingProcessed(false);
            }
        });
    }

    private void checkSuggestions() {
        // The suggestion appears only for an empty thread where sending is allowed.
        if (conversationViewModel.getConversationItems().size() == 0 && !disableSending) {
            shouldShowSuggestion = true;
            suggestion.setVisibility(View.VISIBLE);
        } else {
            shouldShowSuggestion = false;
            suggestion.setVisibility(View.GONE);
        }
    }


    private String getName(int userId) {

        String name = screenName;
        Recipient currentRecipient = UserHelper.getRecipient(userId);
        Organisation currentOrganisation = UserHelper.getSelectedOrganisation();
        // The full name is used only when a recipient and a selected organisation exist, that
        // organisation allows full names, and both names are non-empty: first name "A" and name
        // "B" give "A B"; otherwise screenName stays.
        if (currentRecipient != null && currentOrganisation != null && Utils.showFullName(currentOrganisation.getId())) {
            if (currentRecipient.getFirstName() != null && !currentRecipient.getFirstName().equals("")) {
                if (currentRecipient.getName() != null && !currentRecipient.getName().equals("")) {
                    name = currentRecipient.getFirstName() + " " + currentRecipient.getName();
                }
            }
        }
        return name;
    }


}
