/*
 * Shows a paged list of conversations loaded through MessagesViewModel, with pull-to-refresh, a
 * shimmer placeholder until the first result, and an empty-state text. Every load goes through
 * loadConversations, whose observer hands the rows to setupConversationsUI. A scroll listener asks
 * for the next page when the last row is fully visible, and the isLoading flag it shares with that
 * observer keeps a second page request from starting while one is pending. Tapping a row opens
 * ConversationActivity and the floating button opens NewMessageActivity. onActivityResult then
 * reloads the list, or opens a conversation, based on the extras those activities return.
 */
package com.dralevia.faxi.messaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dralevia.faxi.R;
import com.dralevia.faxi.events.firebase.FirebaseEvents;
import com.dralevia.faxi.events.firebase.FirebaseScreenHit;
import com.dralevia.faxi.log.Logger;
import com.dralevia.faxi.messaging.viewmodel.MessagesViewModel;
import com.dralevia.faxi.model.entities.ConversationsHolder;
import com.dralevia.faxi.navigation.NavigationActivity;
import com.dralevia.faxi.net.NetworkController;
import com.dralevia.faxi.pocs.SimplePoCSService;
import com.dralevia.faxi.utils.Utils;
import com.dralevia.faxi.utils.ui.TrackedViewOnClickListener;

import java.util.ArrayList;

public class MessagesFragment extends Fragment {
    private static final String TAG = "MessagesFragment";
    private SwipeRefreshLayout swipeRefreshLayout;
    private MessagesAdapter conversationsAdapter;
    private NavigationActivity navigationActivity;
    private RecyclerView messagesList;
    private TextView noMessages;
    private ShimmerFrameLayout mShimmerLayout;
    private String notifId;
    /**
     * Request code for ConversationActivity. A conversation opened after a new message also comes
     * back under it, so both paths share the first refresh branch of onActivityResult.
     */
    private final int OPEN_CONVERSATION_REQ = 1;
    /**
     * Set when a next-page request starts and cleared in every load's observer, whether it
     * succeeds or fails, so repeated scroll events don't start another page request while one is
     * pending.
     */
    private boolean isLoading = false;
    /**
     * Built directly rather than through a ViewModelProvider, so it lives only as long as this
     * fragment instance.
     */
    private final MessagesViewModel messagesViewModel = new MessagesViewModel();

    public MessagesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_messages, container, false);
        navigationActivity = (NavigationActivity) getActivity();
        if (navigationActivity != null) FirebaseScreenHit.trackMessagesFragment(navigationActivity);

        messagesList = v.findViewById(R.id.msg_conversation_list);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        messagesList.setLayoutManager(llm);
        // The listener is attached before the adapter is created; it reads conversationsAdapter
        // only when a scroll happens, by which time the adapter is set.
        initScrollListener();
        mShimmerLayout = v.findViewById(R.id.shimmer_layout);

        conversationsAdapter = new MessagesAdapter(getContext(), conversation -> {
            Intent intent = new Intent(navigationActivity, ConversationActivity.class);
            intent.putExtra("name", conversation.getUser_login());
            intent.putExtra("to_id", String.valueOf(conversation.getUser_id()));
            // A user counts as deleted when the deletion timestamp is neither null nor the literal
            // text "null"; for such a user the conversation opens with sending disabled.
            boolean isUserDeleted = (conversation.getUser_deleted_ts() != null && !conversation.getUser_deleted_ts().equals("null"));
            intent.putExtra("disable_sending", isUserDeleted);
            startActivityForResult(intent, OPEN_CONVERSATION_REQ);
        });
        messagesList.setAdapter(conversationsAdapter);

        FloatingActionButton newMessage = v.findViewById(R.id.msg_new_message_f);
        newMessage.setOnClickListener(new TrackedViewOnClickListener(view -> {
            FirebaseEvents.trackButtonClick("new_message");
            Intent newMessage1 = new Intent(navigationActivity, NewMessageActivity.class);
            // 556 marks the new-message flow in onActivityResult.
            startActivityForResult(newMessage1, 556);
        }));

        swipeRefreshLayout = v.findViewById(R.id.msg_swipe_to_refresh);
        // Pull-to-refresh reloads from the first page; setupConversationsUI ends the spinner when
        // the result arrives.
        swipeRefreshLayout.setOnRefreshListener(() -> loadConversations(false));
        noMessages = v.findViewById(R.id.msg_no_messages);
        // The first load runs on every view creation, and the shimmer stays until its result comes
        // in.
        loadConversations(false);
        readBundle(getArguments());
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the placeholder animation while paused; onResume starts it again.
        mShimmerLayout.stopShimmer();
    }

    @Override
    public void onResume() {
        super.onResume();
        mShimmerLayout.startShimmer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == OPEN_CONVERSATION_REQ && resultCode == Activity.RESULT_OK) {
            // A refresh happens only when the extra is present and true. Because of the hasExtra
            // check, the default passed to getBooleanExtra is never used.
            if (data.hasExtra("refreshMessages")) {
                if (data.getBooleanExtra("refreshMessages", true)) {
                    loadConversations(false);
                }
            }
        } else if (requestCode == 556 && resultCode == Activity.RESULT_OK) {
            if (data.hasExtra("refreshMessages")) {
                if (data.getBooleanExtra("refreshMessages", true)) {
                    loadConversations(false);
                }
            }
            // A single-recipient send returns the recipient's name and id. These open that
            // conversation under OPEN_CONVERSATION_REQ, so its own result reaches the first branch
            // above.
            if (data.hasExtra("name") && data.hasExtra("to_id")) {
                Intent intent = new Intent(navigationActivity, ConversationActivity.class);
                intent.putExtra("name", data.getStringExtra("name"));
                intent.putExtra("to_id", data.getStringExtra("to_id"));
                startActivityForResult(intent, OPEN_CONVERSATION_REQ);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Asks the shared NetworkController to cancel its API calls once this view is torn down.
        NetworkController.getInstance().cancelAllAPICalls();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again after a hide, the list is reloaded, the screen hit is tracked again,
        // and the active-journey label follows whether SimplePoCSService is running.
        if (!hidden) {
            if (navigationActivity != null) {
                loadConversations(false);
                FirebaseScreenHit.trackMessagesFragment(navigationActivity);

                if (Utils.isMyServiceRunning(navigationActivity, SimplePoCSService.class)) {
                    navigationActivity.showActiveJourneyLabel();
                } else {
                    navigationActivity.hideActiveJourneyLabel();
                }
            }
        }
        if (!hidden && navigationActivity != null) {
            // Brings back the bottom navigation if it was left GONE.
            if (navigationActivity.getNavigationVisibility() == View.GONE)
                navigationActivity.setBottomNavVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the journey label for the first display; later shows get the same check in
        // onHiddenChanged.
        if (Utils.isMyServiceRunning(navigationActivity, SimplePoCSService.class)) {
            navigationActivity.showActiveJourneyLabel();
        } else {
            navigationActivity.hideActiveJourneyLabel();
        }
    }


    private void loadConversations(boolean loadMore) {
        // Each call observes the LiveData returned for this request, tied to this fragment's
        // lifecycle, and passes the current row count along with the flag.
        messagesViewModel.loadConversations(loadMore, conversationsAdapter.getItemCount()).observe(this, baseResponseItem -> {
            // A failed next page is dropped, so the rows already shown stay. A full reload is
            // handed on even when it fails. isLoading is cleared either way, so the next scroll
            // can retry.
            if (baseResponseItem.isResponseSuccess() || !loadMore) {
                setupConversationsUI(baseResponseItem.getConversations(), loadMore);
            }
            isLoading = false;
        });
    }

    private void setupConversationsUI(ArrayList<ConversationsHolder.Conversation> conversations, boolean loadMore) {
        // The scroll target is the last row shown before the incoming page is added. A list of 0
        // or 1 rows gives no scroll.
        int lastOldIndex = conversationsAdapter.getItemCount() - 1;
        conversationsAdapter.setData(conversations, loadMore);
        // Lets the host recheck its badges after each load result.
        if (navigationActivity != null) navigationActivity.checkBadges();
        if (conversationsAdapter != null) {
            conversationsAdapter.notifyDataSetChanged();
            mShimmerLayout.stopShimmer();
            mShimmerLayout.setVisibility(View.GONE);
            // With 20 rows before a page is added, lastOldIndex is 19 and the list scrolls there,
            // so the reader stays at the row they had reached.
            if (loadMore && lastOldIndex > 0) {
                messagesList.scrollToPosition(lastOldIndex);
            }
        }
        // Ends the pull-to-refresh spinner, whichever load produced this result.
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // With zero rows the empty text shows and the list turns INVISIBLE, which keeps its layout
        // space.
        if (conversationsAdapter.getItemCount() == 0) {
            noMessages.setVisibility(View.VISIBLE);
            messagesList.setVisibility(View.INVISIBLE);
        } else {
            noMessages.setVisibility(View.GONE);
            messagesList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only logs the arguments; nothing in them changes how the fragment behaves.
     */
    private void readBundle(Bundle bundle) {
        if (bundle != null) {
            Logger.debug(TAG, "Arguments: " + bundle.toString());
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Arguments set after the fragment is attached are logged here; ones set before that are
        // read by onCreateView.
        if (isAdded()) {
            readBundle(args);
        }
    }

    private void initScrollListener() {
        messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                // The next page loads when the last row is fully visible and no page request is
                // pending. An empty list also matches, since both sides are -1 (NO_POSITION, and a
                // count of 0 minus 1).
                if (!isLoading) {
                    if (linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() == conversationsAdapter.getItemCount() - 1) {
                        loadConversations(true);
                        isLoading = true;
                    }
                }
            }
        });
    }

    public void handleNewMessageReceived(Intent intent) {
        // The id is kept in the field, so once one has arrived, later calls without the extra
        // still trigger a reload.
        if (intent.hasExtra("com.dralevia.faxi.FcmService.MSG_RESULT")) {
            notifId = intent.getStringExtra("com.dralevia.faxi.FcmService.MSG_RESULT");
        }
        if (notifId != null && !notifId.equals("")) {
            loadConversations(false);
            // This uses the row count as it stands when the call is made; setupConversationsUI
            // sets these views again from the loaded rows.
            if (conversationsAdapter.getItemCount() == 0) {
                noMessages.setVisibility(View.VISIBLE);
                messagesList.setVisibility(View.INVISIBLE);
            } else {
                noMessages.setVisibility(View.GONE);
                messagesList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Public hook that forces a reload from the first page.
     */
    public void refreshConversations(){
        loadConversations(false);
    }
}
