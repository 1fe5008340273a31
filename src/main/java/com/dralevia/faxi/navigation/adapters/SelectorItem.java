package com.dralevia.faxi.navigation.adapters;

/**
 * A row of the selector: text, icon (-1 = none), whether it is the current choice, and the value
 * the row stands for (e.g. a need code or an organisation id).
 */
public class SelectorItem {

    private String text;
    private int icon;
    private boolean selected;
    private String value;

    public SelectorItem(String text, int icon, boolean selected) {
        this(text, icon, selected, null);
    }

    public SelectorItem(String text, int icon, boolean selected, String value) {
        this.text = text;
        this.icon = icon;
        this.selected = selected;
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public int getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getValue() {
        return value;
    }
}
