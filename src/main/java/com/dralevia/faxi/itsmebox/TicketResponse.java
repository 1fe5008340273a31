/*
 * Parses the text a barrier returns after a ticket into a success flag plus an optional error code
 * and message. Both the BLE and the NFC paths build it with create(raw, ticket), and
 * createCommunicationErrorResponse builds a failure in the same colon-separated format.
 */
package com.dralevia.faxi.itsmebox;

import android.text.TextUtils;

public class TicketResponse {
    private static final String ERROR_COMMUNICATION = "-100";

    private String responseRawData;
    private String errorCode;
    private String errorMessage;
    private String ticketData;
    private long responseTime;
    /**
     * Defaults to true, so empty or null raw data counts as success with null error fields.
     */
    private boolean isSuccessful = true;

    public static TicketResponse create(String responseRawData, String rawTicketData) {
        TicketResponse ticketResponse = new TicketResponse();
        ticketResponse.responseRawData = responseRawData;
        ticketResponse.ticketData = rawTicketData;

        if (!TextUtils.isEmpty(responseRawData)) {
            // Any raw text containing "error" in any letter case fails. "error:42:Denied" gives
            // code "42" and message "Denied"; "error:1:a:b" keeps only "a"; a bare "ERROR" fails
            // with a null code.
            if (responseRawData.toLowerCase().contains("error")) {
                ticketResponse.isSuccessful = false;
                String[] rawData = responseRawData.split(":");
                if (rawData.length >= 3) {
                    ticketResponse.errorCode = rawData[1];
                    ticketResponse.errorMessage = rawData[2];
                }
            }
        }

        return ticketResponse;
    }

    public static TicketResponse create(String responseRawData) {
        return create(responseRawData, null);
    }

    public static TicketResponse createCommunicationErrorResponse() {
        TicketResponse ticketResponse = new TicketResponse();
        ticketResponse.isSuccessful = false;
        ticketResponse.errorCode = ERROR_COMMUNICATION;
        ticketResponse.errorMessage = "Communication Error";
        // The raw text is "error:-100:Communication Error", so parsing it with create would give
        // the same code and message.
        ticketResponse.responseRawData = String.format("error:%s:%s", ERROR_COMMUNICATION, "Communication Error");
        return ticketResponse;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public String getTicketData() {
        return ticketData;
    }

    public void setTicketData(String ticketData) {
        this.ticketData = ticketData;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public boolean isCommunicationError() {
        // True only for the code set by createCommunicationErrorResponse, or for parsed text whose
        // second field is "-100".
        return errorCode != null && errorCode.equals(ERROR_COMMUNICATION);
    }

    public String getResponseRawData() {
        return responseRawData;
    }
}
