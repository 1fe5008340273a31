package com.dralevia.faxi.messaging.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.dralevia.faxi.messaging.repository.MessageRepository;
import com.dralevia.faxi.messaging.repository.MessageRepositoryItem;

public class MessagesViewModel extends ViewModel {
    private LiveData<MessageRepositoryItem> mutableLiveData;

    /**
     * Make call to MessageRepository to load conversation
     *
     * @param loadMore load more conversations
     * @param listSize size of data list
     */
    public LiveData<MessageRepositoryItem> loadConversations(boolean loadMore, int listSize) {
        // Each call gets a fresh LiveData from the shared repository; a call made while a load is
        // running gets one that never fires.
        return MessageRepository.getInstance().loadConversations(loadMore, listSize);
    }
}
