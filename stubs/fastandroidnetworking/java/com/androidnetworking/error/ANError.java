// Stand-in for Fast Android Networking's com.androidnetworking.error.ANError (the library is not
// served by Maven Central). Only what this project uses: an exception that carries a failed
// request's cause, and the HTTP error code when there was a response.
package com.androidnetworking.error;

public class ANError extends Exception {

    private int errorCode = 0;

    public ANError() {
    }

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
