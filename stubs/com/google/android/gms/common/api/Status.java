// Stand-in for Google Play services: the status of a call, a code and a message.
package com.google.android.gms.common.api;

public final class Status {

    private final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getStatusMessage() {
        return message;
    }

    /** One of CommonStatusCodes. */
    public int getStatusCode() {
        return code;
    }

    @Override
    public String toString() {
        return "Status{code=" + code + ", message=" + message + "}";
    }
}
