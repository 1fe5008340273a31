/*
 * Holds one discovered user: a proximity object, a name, a URL string, a signature version and
 * whether the user came from a QR code. It also carries two mutable flags, for selection and for a
 * pending tap. Only getContributionFormatted derives a value; the other members read or set
 * fields.
 */
package com.dralevia.faxi.discoveryMap.helpers;

import com.dralevia.faxi.pocs.ProximityObject;
import com.dralevia.faxi.utils.InternationalisationHelper;

public class DiscoveredUser {
    private ProximityObject proximityObject;
    private String urlString;
    private String name;
    private long signatureVersion;
    private boolean fromQrCode;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean selected = false;
    private boolean shouldInvokeTap = false;

    public DiscoveredUser(ProximityObject proximityObject, String name, String urlString, long signatureVersion, boolean fromQrCode) {
        this.proximityObject = proximityObject;
        this.name = name;
        this.urlString = urlString;
        this.signatureVersion = signatureVersion;
        this.fromQrCode = fromQrCode;
    }

    public String getUrlString() {
        return urlString;
    }

    public long getSignatureVersion() {
        return signatureVersion;
    }

    public String getName() {
        return name;
    }

    public String getContributionFormatted() {
        // Joins a plus sign, the current group currency and the contribution with no separator, so
        // currency "C" and contribution 5 give "+C5"; proximityObject must be non-null here.
        return "+" + InternationalisationHelper.getCurrentGroupCurrency() + proximityObject.getContribution();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ProximityObject getProximityObject() {
        return proximityObject;
    }

    public boolean isFromQrCode() {
        return fromQrCode;
    }

    public void setFromQrCode(boolean fromQrCode) {
        this.fromQrCode = fromQrCode;
    }

    public boolean getShouldInvokeTap() {
        return shouldInvokeTap;
    }

    public void setShouldInvokeTap(boolean shouldInvokeTap) {
        this.shouldInvokeTap = shouldInvokeTap;
    }

    public void setProximityObject(ProximityObject proximityObject) {
        // Replacing the object changes what getContributionFormatted reports.
        this.proximityObject = proximityObject;
    }
}
