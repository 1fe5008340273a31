/*
 * Holds one consent definition: its id, its current on or off value, the resource keys for its
 * title and text, an analytics event name, optional revoke settings and the screens it is hidden
 * on.
 */
package com.dralevia.faxi.account.consents;

import java.util.ArrayList;

public class ConsentField {

    /**
     * Null when the consent has no revoke handling; its row then only records the switch state.
     */
    private RevokeConsentData revokeConsentData;
    private ArrayList<String> dontShowOn = new ArrayList<>();

    private String id;
    private boolean value;
    private String titleKey;
    private String textKey;
    private String analyticEventName;

    public ConsentField(String id, boolean value, String titleKey, String textKey, String analyticEventName) {
        this.id = id;
        this.value = value;
        this.titleKey = titleKey;
        this.textKey = textKey;
        this.analyticEventName = analyticEventName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getTextKey() {
        return textKey;
    }

    public String getAnalyticEventName() {
        return analyticEventName;
    }

    public RevokeConsentData getRevokeConsentData() {
        return revokeConsentData;
    }

    public void setRevokeConsentData(RevokeConsentData revokeConsentData) {
        this.revokeConsentData = revokeConsentData;
    }

    public ArrayList<String> getDontShowOn() {
        return dontShowOn;
    }

    /**
     * Appends to the existing list instead of replacing it, so repeated calls accumulate entries;
     * a null list throws from addAll.
     */
    public void setDontShowOn(ArrayList<String> dontShowOn) {
        this.dontShowOn.addAll(dontShowOn);
    }
}
