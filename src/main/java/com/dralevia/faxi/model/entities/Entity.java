package com.dralevia.faxi.model.entities;

import com.google.gson.annotations.SerializedName;

/**
 * Base of the objects the server sends. kind names the object type, e.g. "user" or "message". It
 * is not a database column in the subclasses' tables.
 */
public class Entity {

    @SerializedName("kind")
    private String kind;

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
