/*
 * Stand-in for the Play billing client's result (billing is a service that is not rebuilt here):
 * a response code, 0 for success, and its message.
 */
package com.brarilor.mobile.mathforkids.utils.bill;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }
}
