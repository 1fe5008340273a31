/*
 * Throwable carrying a message and one of five integer codes naming the step that failed: BLE
 * scan, BLE connection, ticket sending, NFC unusable, or NFC turned off.
 */
package com.dralevia.faxi.itsmebox;

class AccessControlError extends Throwable {
    public static final int ERROR_BLE_SCAN = 1;
    public static final int ERROR_BLE_CONNECTION = 2;
    public static final int ERROR_SENDING_TICKET = 3;
    public static final int ERROR_CANNOT_USE_NFC = 4;
    public static final int ERROR_NFC_TURNED_OFF = 5;

    private int mErrorCode;

    public AccessControlError(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

}
