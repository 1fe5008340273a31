/*
 * Loads the conversation list through the shared NetworkController and returns a LiveData that
 * carries the list and a success flag. A single process-wide instance keeps a loading flag, so
 * only one request runs at a time. A call made while loading, or with no logged-in user, returns a
 * LiveData that never receives a value. When a first load fails on the network, conversations
 * stored by UserHelper are sent instead.
 */
package com.dralevia.faxi.messaging.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.VolleyError;
import com.dralevia.faxi.model.UserHelper;
import com.dralevia.faxi.model.entities.ConversationsHolder;
import com.dralevia.faxi.net.NetworkController;

public class MessageRepository {
    private static final MessageRepository instance = new MessageRepository();
    /**
     * Shared by every caller of the singleton; it is set before the request and cleared in both
     * callbacks.
     */
    private boolean isLoadingConversations = false;

    public static MessageRepository getInstance() {
        return instance;
    }

    /**
     * Make call to NetworkController to load conversation
     *
     * @param loadMore load more conversations
     * @param listSize size of data list
     */
    public LiveData<MessageRepositoryItem> loadConversations(final boolean loadMore, final int listSize) {
        final MutableLiveData<MessageRepositoryItem> liveData = new MutableLiveData<>();
        if (!isLoadingConversations) {
            if (UserHelper.getUser() != null) {
                isLoadingConversations = true;

                // Paging offset: with loadMore and 20 conversations shown, from is 20, so the
                // server returns the next batch; otherwise 0 reloads from the start.
                int from = 0;
                if (loadMore) {
                    from = listSize;
                }

                NetworkController.getInstance().loadConversations(new NetworkController.ConversationsListServerCallback() {
                    @Override
                    public void onSuccessResponse(ConversationsHolder conversations) {
                        isLoadingConversations = false;

                        MessageRepositoryItem messageRepository =
                                new MessageRepositoryItem(conversations.getConversationList(), true);
                        liveData.setValue(messageRepository);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        isLoadingConversations = false;
                        // Only a first load (listSize 0) falls back to stored conversations,
                        // marked as unsuccessful; a failed page load sends nothing, so the list on
                        // screen is left as it is.
                        if (listSize == 0) {
                            MessageRepositoryItem messageRepository =
                                    new MessageRepositoryItem(UserHelper.getConversations(), false);
                            liveData.setValue(messageRepository);
                        }
                    }
                }, from);
            }
        }
        return liveData;
    }
}
