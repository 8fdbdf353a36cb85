package com.quabero.androidclient.networking;

/**
 * Checked exception with only the implicit constructor, so no message or cause.
 */
public class TimeToReadyExpiration extends Exception {

    private static final long serialVersionUID = 8572965673095360234L;
}
