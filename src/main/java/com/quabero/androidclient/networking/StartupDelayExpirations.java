package com.quabero.androidclient.networking;

/**
 * Checked exception carrying nothing beyond the implicit no-argument constructor.
 */
public class StartupDelayExpirations extends Exception {

    private static final long serialVersionUID = 8572965673095360234L;
}
