/*
 * Holds one chat row: its text, formatted time, direction type and whether its timestamp is shown,
 * which starts false.
 */
package com.dralevia.faxi.messaging;

public class ConversationItem {

    private String text = "";
    private String time = "";
    private int type = 0;
    private boolean isExpanded;

    /**
     * The adapter draws type 0 as a received bubble and any other value as sent.
     */
    static final int TYPE_RECEIVED = 0;

    public ConversationItem(String text, String time, int type) {
        this.text = text;
        this.time = time;
        this.type = type;
        isExpanded = false;
    }

    public String getText() {
        return text;
    }

    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public boolean getShowTs() {
        return isExpanded;
    }

    public void setShowTs(boolean expanded) {
        isExpanded = expanded;
    }

}
