package com.dralevia.faxi.utils;

/**
 * Shows an organisation field only while the drop-down field id has the option value.
 */
public class OrganisationVisibility {

    private String id;
    private String value;

    public OrganisationVisibility(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
