package com.dralevia.faxi.messaging;

/**
 * A recipient offered by the search box. Two items are equal when they have the same user id.
 */
public class MessageSearchItem {

    private String userName;
    private String userID;

    public MessageSearchItem(String userName, String userID) {
        this.userName = userName;
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserID() {
        return userID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MessageSearchItem)) {
            return false;
        }
        MessageSearchItem other = (MessageSearchItem) o;
        return userID != null ? userID.equals(other.userID) : other.userID == null;
    }

    @Override
    public int hashCode() {
        return userID != null ? userID.hashCode() : 0;
    }

    /**
     * The adapter's filter and the text view show this.
     */
    @Override
    public String toString() {
        return userName;
    }
}
