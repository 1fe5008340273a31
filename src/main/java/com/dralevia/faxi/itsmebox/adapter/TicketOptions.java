/*
 * Parses ticket presentation options from JSON: a "ble" string picks one of three BLE modes and an
 * "nfc" boolean turns NFC on, with both off by default.
 */
package com.dralevia.faxi.itsmebox.adapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options for presenting a ticket via BLE or NFC
 */
public class TicketOptions {

    private TicketOptions() {
    }

    private boolean ble;
    private BLEOption bleOption;
    private boolean nfc;

    /**
     * A JSONException from either key is swallowed, so fields set before it keep their values.
     * Example: {"ble":"Proximity_Auto"} gives BLE on with PROXIMITY_AUTO and NFC off.
     */
    public static TicketOptions create(JSONObject jsonObject) {
        TicketOptions ticketOptions = new TicketOptions();
        try {
            if (jsonObject.has("ble")) {
                ticketOptions.ble = true;
                String bleOptions = jsonObject.getString("ble");
                if (bleOptions.equalsIgnoreCase("manual")) {
                    ticketOptions.bleOption = BLEOption.MANUAL;
                } else if (bleOptions.equalsIgnoreCase("proximity_manual")) {
                    ticketOptions.bleOption = BLEOption.PROXIMITY_MANUAL;
                } else if (bleOptions.equalsIgnoreCase("proximity_auto")) {
                    ticketOptions.bleOption = BLEOption.PROXIMITY_AUTO;
                } else {
                    // An unknown mode turns BLE off and leaves bleOption null.
                    ticketOptions.ble = false;
                }
            }
            if (jsonObject.has("nfc")) {
                ticketOptions.nfc = jsonObject.getBoolean("nfc");
            }
        } catch (JSONException e) {

        }
        return ticketOptions;
    }

    public boolean useNFC() {
        return nfc;
    }

    public boolean useBLE() {
        return ble;
    }

    public BLEOption getBLEOption() {
        return bleOption;
    }

    public enum BLEOption {
        MANUAL, PROXIMITY_MANUAL, PROXIMITY_AUTO
    }
}
