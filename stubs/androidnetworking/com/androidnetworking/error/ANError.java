/*
 * Stand-in for Fast Android Networking's ANError (com.androidnetworking), which no Maven registry
 * serves: what went wrong, and the server's reply body where there was one.
 */
package com.androidnetworking.error;

public class ANError extends Exception {

    private final String errorBody;

    public ANError(String errorDetail, String errorBody) {
        super(errorDetail);
        this.errorBody = errorBody;
    }

    public String getErrorDetail() {
        return getMessage();
    }

    public String getErrorBody() {
        return errorBody;
    }
}
