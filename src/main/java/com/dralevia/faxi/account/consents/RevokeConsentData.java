package com.dralevia.faxi.account.consents;

/**
 * What to show when a consent is switched: string-resource keys for the title, text and switch
 * label, and how to show it (0 = dialog, 1 = full-screen bottom sheet).
 */
public class RevokeConsentData {

    private String title;
    private String text;
    private int type;
    private String switchTitleKey;

    public RevokeConsentData(String title, String text, int type, String switchTitleKey) {
        this.title = title;
        this.text = text;
        this.type = type;
        this.switchTitleKey = switchTitleKey;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public String getSwitchTitleKey() {
        return switchTitleKey;
    }
}
