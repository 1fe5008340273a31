package com.dralevia.faxi.utils;

import java.util.HashMap;

/**
 * One option of a drop-down organisation field: the value sent to the server and the key of its
 * label.
 */
public class OrganisationDropdownOption {

    private String key;
    private String localizationKey;
    /**
     * Labels by language code; null until setLocalizations is called.
     */
    private HashMap<String, String> localizations;

    public OrganisationDropdownOption(String key, String localizationKey) {
        this.key = key;
        this.localizationKey = localizationKey;
    }

    public String getKey() {
        return key;
    }

    public String getLocalizationKey() {
        return localizationKey;
    }

    public HashMap<String, String> getLocalizations() {
        return localizations;
    }

    public void setLocalizations(HashMap<String, String> localizations) {
        this.localizations = localizations;
    }
}
