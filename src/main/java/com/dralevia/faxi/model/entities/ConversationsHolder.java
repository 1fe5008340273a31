package com.dralevia.faxi.model.entities;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * Reply of /api/message/conversations, parsed by Gson. Only the unread total is a column; the
 * conversations are stored in their own table.
 */
@DatabaseTable(tableName = "conversationsholder")
public class ConversationsHolder {

    @DatabaseField(columnName = "total_message_unread_count", canBeNull = true)
    @SerializedName("total_message_unread_count")
    private int total_message_unread_count;

    /**
     * Gson fills a List field with an ArrayList, which callers rely on.
     */
    @SerializedName("conversations")
    private List<Conversation> conversationList;

    public int getTotal_message_unread_count() {
        return total_message_unread_count;
    }

    public List<Conversation> getConversationList() {
        return conversationList;
    }

    /**
     * The latest message exchanged with one user. user_id is the database key.
     */
    @DatabaseTable(tableName = "conversation")
    public static class Conversation {

        @DatabaseField(columnName = "user_id", id = true)
        @SerializedName("user_id")
        private int user_id;

        @DatabaseField(columnName = "user_login", canBeNull = true)
        @SerializedName("user_login")
        private String user_login;

        @DatabaseField(columnName = "user_firstname", canBeNull = true)
        @SerializedName("user_firstname")
        private String user_firstname;

        @DatabaseField(columnName = "user_lastname", canBeNull = true)
        @SerializedName("user_lastname")
        private String user_lastname;

        /**
         * null, or the text "null", when the user is not deleted.
         */
        @DatabaseField(columnName = "user_deleted_ts", canBeNull = true)
        @SerializedName("user_deleted_ts")
        private String user_deleted_ts;

        /**
         * UTC "yyyy-MM-dd HH:mm:ss".
         */
        @DatabaseField(columnName = "message_ts", canBeNull = true)
        @SerializedName("message_ts")
        private String message_ts;

        @DatabaseField(columnName = "message_text", canBeNull = true)
        @SerializedName("message_text")
        private String message_text;

        @DatabaseField(columnName = "message_unread_count", canBeNull = true)
        @SerializedName("message_unread_count")
        private int message_unread_count;

        public int getUser_id() {
            return user_id;
        }

        public String getUser_login() {
            return user_login;
        }

        public String getUser_firstname() {
            return user_firstname;
        }

        public String getUser_lastname() {
            return user_lastname;
        }

        public String getUser_deleted_ts() {
            return user_deleted_ts;
        }

        public String getMessage_ts() {
            return message_ts;
        }

        public String getMessage_text() {
            return message_text;
        }

        public int getMessage_unread_count() {
            return message_unread_count;
        }
    }
}
