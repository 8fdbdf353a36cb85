/*
 * Every value passes through SecureCrypto before it is stored as a string in a private shared
 * preferences file, reached through the application context, and is decrypted on the way out.
 * Booleans and ints are stored in their String.valueOf form and parsed back on read. A write
 * creates the crypto key first if it does not exist yet. A read returns the default when nothing
 * is stored, the stored string is empty or decryption throws SecureStorageException.
 */
package com.quabero.androidclient.networking.websocket.security;

import android.content.Context;
import android.text.TextUtils;

import com.quabero.androidclient.QuabeRoApplication;

import lombok.SneakyThrows;

/**
 * Stores values encrypted in the "SecurePreferences" shared preferences.
 */

public final class SecurePreferences {

    public static String getDecryptedValue(String key, String defaultValue) {
        String value = getStoredValue(key);
        try {
            // Null and empty both skip decryption and fall through to the default.
            if (!TextUtils.isEmpty(value)) {
                return SecureCrypto.decrypt(value);
            }
        } catch (SecureStorageException e) {
        }
        return defaultValue;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        // parseBoolean yields true only for "true" in any case, so a decrypted value such as "yes"
        // reads as false, not as defValue.
        return Boolean.parseBoolean(getDecryptedValue(key, String.valueOf(defValue)));
    }

    public static void setBoolean(String key, boolean value) throws SecureStorageException {
        setEncryptedValue(key, String.valueOf(value));
    }

    public static int getInt(String key, int defValue) {
        // The default makes the round trip too: getInt("k", 3) with nothing stored parses "3" and
        // returns 3. A decrypted value that is not a number throws NumberFormatException.
        return Integer.parseInt(getDecryptedValue(key, String.valueOf(defValue)));
    }

    public static void setInt(String key, int value) throws SecureStorageException {
        setEncryptedValue(key, String.valueOf(value));
    }

    @SneakyThrows
    public static void setEncryptedValue(String key, String value) throws SecureStorageException {
        // The key is created lazily on the first write, before encrypt needs it.
        if (!SecureCrypto.isKeyCreated()) {
            SecureCrypto.createKey();
        }
        final String encryptedValue = SecureCrypto.encrypt(value);
        if (TextUtils.isEmpty(encryptedValue)) {
            throw new SecureStorageException("There was a problem with enryption", null, SecureStorageException.SecureStorageErrorType.CRYPTO_EXCEPTION);
        }
        storeValue(key, encryptedValue);
    }

    private static String getStoredValue(String key) {
        Context context = QuabeRoApplication.getAppContext();
        return context.getSharedPreferences("SecurePreferences", Context.MODE_PRIVATE).getString(key, null);
    }

    private static void storeValue(String key, String value) {
        Context context = QuabeRoApplication.getAppContext();
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        context.getSharedPreferences("SecurePreferences", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
