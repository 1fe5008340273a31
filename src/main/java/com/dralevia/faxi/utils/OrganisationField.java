/*
 * Describes one configurable organisation form field as a plain holder with no logic of its own.
 * The constructor fixes the load and update parameter names, the localization key and an int type,
 * and it starts the field as not mandatory. The label, localizations, validation rules, dropdown
 * options and visibility stay null until their setters are called.
 */
package com.dralevia.faxi.utils;

import java.util.ArrayList;
import java.util.HashMap;

public class OrganisationField {

    private String loadParameter;
    private String updateParameter;
    private String localizationKey;
    /**
     * This is a boxed Boolean, so setMandatory(null) is accepted and getMandatory can then return
     * null. Callers that unbox the result would then throw a NullPointerException.
     */
    private Boolean mandatory;
    private String label;
    private HashMap<String, String> localizations;
    private ArrayList<OrganisationValidation> validation;
    /**
     * The type is fixed at construction and has no setter.
     */
    private int type;
    private ArrayList<OrganisationDropdownOption> dropdownOptions;
    private OrganisationVisibility organisationVisibility;

    public OrganisationField(String loadParameter, String updateParameter, String localizationKey, int type) {
        this.loadParameter = loadParameter;
        this.updateParameter = updateParameter;
        this.localizationKey = localizationKey;
        this.mandatory = false;
        this.type = type;
    }

    public String getLoadParameter() {
        return loadParameter;
    }

    public String getUpdateParameter() {
        return updateParameter;
    }

    public String getLocalizationKey() {
        return localizationKey;
    }

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * This returns the stored map itself, so a caller that edits the result also changes this
     * field.
     */
    public HashMap<String, String> getLocalizations() {
        return localizations;
    }

    public void setLocalizations(HashMap<String, String> localizations) {
        this.localizations = localizations;
    }

    /**
     * This returns the stored list itself, so the validation rules stay null until setValidation
     * is called.
     */
    public ArrayList<OrganisationValidation> getValidation() {
        return validation;
    }

    public void setValidation(ArrayList<OrganisationValidation> validation) {
        this.validation = validation;
    }

    public int getType() {
        return type;
    }

    /**
     * This stays null for a field whose dropdown options were never set, so callers must check for
     * null before iterating.
     */
    public ArrayList<OrganisationDropdownOption> getDropdownOptions() {
        return dropdownOptions;
    }

    public void setDropdownOptions(ArrayList<OrganisationDropdownOption> dropdownOptions) {
        this.dropdownOptions = dropdownOptions;
    }

    public OrganisationVisibility getOrganisationVisibility() {
        return organisationVisibility;
    }

    public void setOrganisationVisibility(OrganisationVisibility organisationVisibility) {
        this.organisationVisibility = organisationVisibility;
    }
}
