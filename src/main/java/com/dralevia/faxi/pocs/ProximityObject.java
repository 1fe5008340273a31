/*
 * Holds one party's identifying and journey details and converts them to and from a compact JSON
 * string with one- or two-letter keys. generateAdvertisementData always writes u, o and d, and
 * adds the other keys only for fields that are non-null. parseAdvertisementData reads the keys
 * back and sets optional fields only when their key is present, so absent ones stay null and a
 * round trip keeps them null. Equality and hashing use every field except encryption.
 */
package com.dralevia.faxi.pocs;

import com.dralevia.faxi.log.Logger;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximityObject {

    private static String TAG = "ProximityObject";

    private int id, oid;
    private String type;
    private String jTag;
    /**
     * The boxed types let autoAccept and contribution be null, which means they are left out of
     * the JSON.
     */
    private Boolean autoAccept;
    private String token;
    private boolean isDriver;
    private Double contribution;
    private String encryption;

    public ProximityObject() {
    }

    /**
     * This constructor leaves type and encryption null, so the generated JSON has no tp or e key.
     */
    public ProximityObject(int id, int oid, boolean isDriver, String jTag, Boolean autoAccept, String token, Double contribution) {
        this.id = id;
        this.oid = oid;
        this.isDriver = isDriver;
        this.jTag = jTag;
        this.autoAccept = autoAccept;
        this.token = token;
        this.contribution = contribution;
    }

    public ProximityObject(int id, int oid, boolean isDriver, String type, String jTag, Boolean autoAccept, String token, Double contribution, String encryption) {
        this.id = id;
        this.oid = oid;
        this.isDriver = isDriver;
        this.type = type;
        this.jTag = jTag;
        this.autoAccept = autoAccept;
        this.token = token;
        this.contribution = contribution;
        this.encryption = encryption;
    }

    public static String generateAdvertisementData(ProximityObject proximityObject) {
        JSONObject jsonObject = new JSONObject();
        try {
            // For example, id 5, oid 2, a driver, token abc and every other field null give the
            // keys u 5, o 2, d Y and s abc.
            jsonObject.put("u", proximityObject.id);
            jsonObject.put("o", proximityObject.oid);
            // Booleans are written as the strings Y or N rather than as JSON booleans, and parsing
            // compares against Y.
            jsonObject.put("d", proximityObject.isDriver ? "Y" : "N");
            if (proximityObject.type != null) {
                jsonObject.put("tp", proximityObject.type);
            }
            if (proximityObject.jTag != null) {
                jsonObject.put("t", proximityObject.jTag);
            }
            if (proximityObject.autoAccept != null) {
                jsonObject.put("a", proximityObject.autoAccept ? "Y" : "N");
            }
            if (proximityObject.token != null) {
                jsonObject.put("s", proximityObject.token);
            }
            if (proximityObject.contribution != null) {
                // org.json rejects NaN and infinite doubles with a JSONException, which is caught
                // below, so the string returned then holds only the keys put before it.
                jsonObject.put("c", proximityObject.contribution);
            }
            if (proximityObject.encryption != null) {
                jsonObject.put("e", proximityObject.encryption);
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            Logger.error(TAG, "generateAdvertisementData(): " + e.toString());
        }

        return jsonObject.toString();
    }

    public static ProximityObject parseAdvertisementData(String jsonString) {
        ProximityObject proximityObject = new ProximityObject();
        try {
            // Only this constructor throws here; malformed input leaves the object as the no-arg
            // constructor built it: ids 0, not a driver, and everything else null.
            JSONObject jsonObject = new JSONObject(jsonString);
            proximityObject.setId(jsonObject.optInt("u", 0));
            proximityObject.setOid(jsonObject.optInt("o", 0));
            // A missing d key defaults to driver, and any value other than Y means not a driver.
            proximityObject.setDriver(jsonObject.optString("d", "Y").equals("Y"));
            if (jsonObject.has("tp")) {
                proximityObject.setType(jsonObject.optString("tp", ""));
            }
            if (jsonObject.has("t")) {
                proximityObject.setjTag(jsonObject.optString("t", ""));
            }
            if (jsonObject.has("a")) {
                // The same rule applies here: a missing a key is not read at all, and a value
                // present but not Y becomes false.
                proximityObject.setAutoAccept(jsonObject.optString("a", "Y").equals("Y"));
            }
            if (jsonObject.has("s")) {
                proximityObject.setToken(jsonObject.optString("s", ""));
            }
            if (jsonObject.has("c")) {
                // A c value that cannot be read as a number becomes 0.0.
                proximityObject.setContribution(jsonObject.optDouble("c", 0.));
            }
            if (jsonObject.has("e")) {
                proximityObject.setEncryption(jsonObject.optString("e", ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, "parseAdvertisementData(): " + e.toString());
        }

        return proximityObject;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOid() {
        return oid;
    }

    public void setOid(int oid) {
        this.oid = oid;
    }

    public String getjTag() {
        return jTag;
    }

    public void setjTag(String jTag) {
        this.jTag = jTag;
    }

    public Boolean getAutoAccept() {
        return autoAccept;
    }

    public void setAutoAccept(Boolean autoAccept) {
        this.autoAccept = autoAccept;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Double getContribution() {
        return contribution;
    }

    public void setContribution(Double contribution) {
        this.contribution = contribution;
    }

    public boolean isDriver() {
        return isDriver;
    }

    public void setDriver(boolean driver) {
        isDriver = driver;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    /**
     * Compares the same fields that hashCode hashes; encryption is left out of both, so two
     * objects that differ only in encryption are equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProximityObject that = (ProximityObject) o;
        return id == that.id &&
                oid == that.oid &&
                isDriver == that.isDriver &&
                Objects.equals(jTag, that.jTag) &&
                Objects.equals(token, that.token) &&
                Objects.equals(type, that.type) &&
                Objects.equals(contribution, that.contribution) &&
                Objects.equals(autoAccept, that.autoAccept);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, oid, isDriver, jTag, token, type, contribution, autoAccept);
    }
}
