/*
 * Gson target for organisation search replies: the list under the "organisations" key, plus the
 * kind inherited from Entity, both shown by toString.
 */
package com.dralevia.faxi.net.responses;

import com.google.gson.annotations.SerializedName;
import com.dralevia.faxi.model.entities.Entity;
import com.dralevia.faxi.model.entities.Organisation;

import java.util.List;

/**
 * Gson reply of the organisation searches: a list of organisations under "organisations".
 */
public class OrganisationResponse extends Entity {

    @SerializedName("organisations")
    private List<Organisation> organisations;

    public List<Organisation> getOrganisations() {
        // Null when the reply had no "organisations" key, because Gson leaves the field unset.
        return organisations;
    }

    @Override
    public String toString() {
        return "OrganisationResponse{kind=" + getKind() + ", organisations=" + organisations + "}";
    }
}
