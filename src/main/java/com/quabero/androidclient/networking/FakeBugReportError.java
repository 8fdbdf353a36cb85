package com.quabero.androidclient.networking;

/**
 * Checked exception with only the default constructor, so no message or cause.
 */
public class FakeBugReportError extends Exception {

    private static final long serialVersionUID = 8572965673095360234L;
}
