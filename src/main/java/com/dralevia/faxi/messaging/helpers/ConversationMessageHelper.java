package com.dralevia.faxi.messaging.helpers;

/**
 * Result flags posted by ConversationViewModel: responseSuccess means the server answered, rcOk
 * that its "rc" was "ok", and error that handling the request failed.
 */
public class ConversationMessageHelper {
    private boolean responseSuccess;
    private boolean rcOk;
    private boolean error;
    /**
     * Set true only for failures that are not FaxiAPIError; the constructor and setValues leave it
     * unchanged.
     */
    private boolean notFaxiError;

    public ConversationMessageHelper(boolean responseSuccess, boolean rcOk, boolean error) {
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

    /**
     * Set values of class variables
     *
     * @param isSuccessful set response success
     * @param status set whether the response rc is ok
     * @param hasError has error
     */
    public void setValues(boolean isSuccessful, boolean status, boolean hasError) {
        responseSuccess = isSuccessful;
        rcOk = status;
        error = hasError;
    }

    public boolean isNotFaxiError() {
        return notFaxiError;
    }

    public void setNotFaxiError(boolean notFaxiError) {
        this.notFaxiError = notFaxiError;
    }
}
