package com.quabero.androidclient.networking.websocket.security;

/**
 * Checked exception holding a message, an optional cause and a SecureStorageErrorType set once at
 * construction, so callers can branch on four failure kinds; SecurePreferences uses
 * CRYPTO_EXCEPTION when encryption returns empty.
 */
public class SecureStorageException extends Exception {

    public final SecureStorageErrorType errorType;

    public SecureStorageException(String message, Throwable throwable, SecureStorageErrorType errorType) {
        super(message, throwable);
        this.errorType = errorType;
    }

    public enum SecureStorageErrorType {
        KEYSTORE_EXCEPTION,
        CRYPTO_EXCEPTION,
        KEYSTORE_NOT_SUPPORTED_EXCEPTION,
        INTERNAL_LIBRARY_EXCEPTION
    }
}
