/*
 * Carries an API error through Volley: because it extends VolleyError, it can travel through any
 * Volley error listener, which must cast it to reach kind, rc, errc, error and placeholder_value.
 * Every field stays null or 0 until its setter runs.
 */
package com.dralevia.faxi.model.entities;

import com.android.volley.VolleyError;

public class FaxiAPIError extends VolleyError {
    private String kind;
    private String rc;
    private int errc;
    private String error;
    private String placeholder_value;

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getRc() {
        return rc;
    }

    public void setRc(String rc) {
        this.rc = rc;
    }

    public int getErrc() {
        return errc;
    }

    public void setErrc(int errc) {
        this.errc = errc;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getPlaceholder_value() {
        return placeholder_value;
    }

    public void setPlaceholder_value(String placeholder_value) {
        this.placeholder_value = placeholder_value;
    }
}
