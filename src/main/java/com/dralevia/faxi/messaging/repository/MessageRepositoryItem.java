/*
 * Carries one conversation-list result from MessageRepository: the conversations and whether they
 * came from a successful server response or from stored data.
 */
package com.dralevia.faxi.messaging.repository;

import com.dralevia.faxi.model.entities.ConversationsHolder;

import java.util.ArrayList;
import java.util.List;

public class MessageRepositoryItem {
    private ArrayList<ConversationsHolder.Conversation> conversations;
    private boolean responseSuccess;

    public MessageRepositoryItem(List<ConversationsHolder.Conversation> conversations, boolean responseSuccess) {
        // The list passed in must be an ArrayList; any other List type makes this cast throw
        // ClassCastException.
        this.conversations = (ArrayList<ConversationsHolder.Conversation>) conversations;
        this.responseSuccess = responseSuccess;
    }

    public ArrayList<ConversationsHolder.Conversation> getConversations() {
        return conversations;
    }

    public boolean isResponseSuccess() {
        return responseSuccess;
    }
}
