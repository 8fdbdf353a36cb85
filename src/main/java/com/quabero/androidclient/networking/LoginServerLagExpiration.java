package com.quabero.androidclient.networking;

/**
 * Checked exception with no fields or constructors beyond the implicit default.
 */
public class LoginServerLagExpiration extends Exception {

    private static final long serialVersionUID = 8572965673095360234L;
}
