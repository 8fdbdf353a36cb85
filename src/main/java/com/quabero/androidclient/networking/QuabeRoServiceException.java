package com.quabero.androidclient.networking;

/**
 * Checked service exception built empty or with a message, never with a cause; ProcessorException
 * extends it.
 */
public class QuabeRoServiceException extends Exception {

    public QuabeRoServiceException() {
        super();
    }

    public QuabeRoServiceException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 8572965673095360234L;
}
