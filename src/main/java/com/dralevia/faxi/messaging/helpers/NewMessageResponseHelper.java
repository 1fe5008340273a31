/*
 * Holds, without setters, the result of sending a new message to one recipient: that recipient's
 * login and ID, plus flags for network success, an rc of "ok", and a parse or missing-ID error.
 */
package com.dralevia.faxi.messaging.helpers;

public class NewMessageResponseHelper {
    private String userLogin;
    private String toUID;
    private boolean responseSuccess;
    private boolean rcOk;
    private boolean error;

    public NewMessageResponseHelper(String userLogin, String toUID, boolean responseSuccess, boolean rcOk, boolean error) {
        this.userLogin = userLogin;
        this.toUID = toUID;
        this.responseSuccess = responseSuccess;
        this.rcOk = rcOk;
        this.error = error;
    }

    public boolean isResponseSuccess() {
        return responseSuccess;
    }

    public boolean isRcOk() {
        return rcOk;
    }

    public boolean isError() {
        return error;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getToUID() {
        return toUID;
    }
}
