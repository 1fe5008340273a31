/*
 * Pairs a regex with the key of its error message. A map of localized error texts can be attached
 * after construction.
 */
package com.dralevia.faxi.utils;

import java.util.HashMap;

public class OrganisationValidation {

    private String regex;
    private String errorLocalizationKey;
    /**
     * This field is package-private and stays null until setErrorLocalizations is called.
     */
    HashMap<String, String> errorLocalizations;

    public OrganisationValidation(String regex, String errorLocalizationKey) {
        this.regex = regex;
        this.errorLocalizationKey = errorLocalizationKey;
    }

    public String getRegex() {
        return regex;
    }

    public String getErrorLocalizationKey() {
        return errorLocalizationKey;
    }

    public HashMap<String, String> getErrorLocalizations() {
        return errorLocalizations;
    }

    public void setErrorLocalizations(HashMap<String, String> errorLocalizations) {
        this.errorLocalizations = errorLocalizations;
    }
}
