/*
 * Holds the login credentials (username, password, company, auth token, login method) in public
 * fields and persists them as encrypted values through SecurePreferences. load() copies from the
 * last loaded or saved object if there is one. Otherwise it reads encrypted storage, or, when the
 * encrypted flag is unset, reads the plain default shared preferences, writes them encrypted
 * through save() and removes the plain keys. save() splits the token into numbered chunks and
 * blanks leftover chunks, and clear() blanks every chunk, resets the fields and saves. Both load()
 * and save() set the static instance, so later load() calls reuse its values instead of reading
 * storage.
 */
package app.session;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quabero.androidclient.QuabeRoApplication;
import com.quabero.androidclient.networking.websocket.security.SecureStorageException;
import com.quabero.androidclient.networking.websocket.security.SecurePreferences;

import java.util.ArrayList;
import java.util.List;

import app.common.IncidentTags;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialStore {
    private static final Logger LOG = LoggerFactory.getLogger( CredentialStore.class );

    private static final String PREF_KEY_COMPANY = "PREF_KEY_COMPANY";
    private static final String PREF_KEY_USERNAME = "PREF_KEY_USERNAME";
    private static final String PREF_KEY_PASSWORD = "password";
    private static final String PREF_KEY_LOGIN_TYPE = "PREF_KEY_LOGIN_TYPE";
    private static final String PREF_USER_LOGIN_ENCRYPTED = "PREF_USER_LOGIN_ENCRYPTED";

    private static final String PREF_KEY_SSO_SESSION_AUTH_TOKEN = "PREF_KEY_SSO_SESSION_AUTH_TOKEN";
    private static final String PREF_KEY_SSO_SESSION_AUTH_TOKEN2 = "PREF_KEY_SSO_SESSION_AUTH_TOKEN2";
    /**
     * Chunk keys are this prefix followed by 0, 1, 2 and so on; readers stop at the first index
     * whose value is empty, so chunks must stay contiguous.
     */
    private static final String PREF_KEY_SSO_SESSION_AUTH_TOKEN_ = PREF_KEY_SSO_SESSION_AUTH_TOKEN + "_";

    /**
     * Set by save() and by the storage branch of load(); while it is non-null, load() copies from
     * it and storage is not read again.
     */
    private static CredentialStore instance;

    public String username = "";
    public String password = "";
    public String company = "";
    public String authToken = "";
    public IncidentTags.LoginMethod loginType = IncidentTags.LoginMethod.USERNAME_PASSWORD;
    /**
     * A 450-character token is stored as chunk 0 (characters 0 to 199), chunk 1 (200 to 399) and
     * chunk 2 (400 to 449).
     */
    private int chunkSize = 200;

    /**
     * Blanks chunk keys from index 0 up to the first one that is already empty, then resets every
     * field; save() writes the blank values and registers this object as the instance.
     */
    void clear() {
        for (int i = 0; ; i++) {
            if (!readString( PREF_KEY_SSO_SESSION_AUTH_TOKEN_ + i ).isEmpty()) {
                writeString( PREF_KEY_SSO_SESSION_AUTH_TOKEN_ + i, "" );
            } else {
                break;
            }
        }
        username = "";
        company = "";
        authToken = "";
        password = "";
        loginType = IncidentTags.LoginMethod.USERNAME_PASSWORD;
        save();
    }

    public void load() {
        if (CredentialStore.instance != null) {
            username = CredentialStore.instance.username;
            company = CredentialStore.instance.company;
            authToken = CredentialStore.instance.authToken;
            password = CredentialStore.instance.password;
            loginType = CredentialStore.instance.loginType;
        } else {
            // save() always writes this flag as true, so false (the default when absent) means the
            // credentials are still in the plain preferences.
            final boolean isEncrypted = readBoolean( PREF_USER_LOGIN_ENCRYPTED );
            if (isEncrypted) {
                username = readString( PREF_KEY_USERNAME );
                company = readString( PREF_KEY_COMPANY );
                String authToken1 = readString( PREF_KEY_SSO_SESSION_AUTH_TOKEN );
                if (authToken1 == null) {
                    authToken1 = "";
                }
                String authToken2 = readString( PREF_KEY_SSO_SESSION_AUTH_TOKEN2 );
                if (authToken2 == null) {
                    authToken2 = "";
                }
                // The token from the single or two-key layout is used first; the chunked value
                // below replaces it only when it is non-empty.
                authToken = authToken1 + authToken2;
                List<String> authTokens = new ArrayList<>();
                // Reads chunk 0, 1, 2 and so on until a read returns "" (the default for a missing
                // key), then joins them in order.
                for (int i = 0; ; i++) {
                    if (!readString( PREF_KEY_SSO_SESSION_AUTH_TOKEN_ + i ).isEmpty()) {
                        authTokens.add( readString( PREF_KEY_SSO_SESSION_AUTH_TOKEN_ + i ) );
                    } else {
                        break;
                    }
                }
                if (!authTokens.isEmpty()) {
                    final String authToken = TextUtils.join( "", authTokens );
                    if (authToken != null) {
                        if (!authToken.isEmpty()) {
                            this.authToken = authToken;
                        }
                    }
                }
                password = readString( PREF_KEY_PASSWORD );
                // The login method is stored as its enum ordinal and turned back by indexing
                // values().
                loginType = IncidentTags.LoginMethod.values()[readInt( PREF_KEY_LOGIN_TYPE )];
            } else {
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( QuabeRoApplication.getAppContext() );

                username = sharedPreferences.getString( PREF_KEY_USERNAME, "" );
                company = sharedPreferences.getString( PREF_KEY_COMPANY, "" );
                authToken = sharedPreferences.getString( PREF_KEY_SSO_SESSION_AUTH_TOKEN, "" );
                password = sharedPreferences.getString( PREF_KEY_PASSWORD, "" );
                loginType = IncidentTags.LoginMethod.values()[sharedPreferences.getInt( PREF_KEY_LOGIN_TYPE, 0 )];

                // save to encrypted prefs
                save();
                // The plain keys are removed only after save() has written the encrypted copies
                // and set the flag, so the next load takes the encrypted branch.
                sharedPreferences.edit()
                        .remove( PREF_KEY_USERNAME )
                        .remove( PREF_KEY_COMPANY )
                        .remove( PREF_KEY_SSO_SESSION_AUTH_TOKEN )
                        .remove( PREF_KEY_PASSWORD )
                        .remove( PREF_KEY_LOGIN_TYPE )
                        .apply();
            }

            // if there's neither a username/password nor an authtoken/company, then clear everything
            if ((username.isEmpty() || password.isEmpty()) && (authToken.isEmpty() || company.isEmpty())) {
                // Runs when neither username with password nor token with company are both
                // non-empty; for example, a username with an empty password and a token with an
                // empty company are wiped.
                clear();
            }

            CredentialStore.instance = this;
        }
    }

    void save() {
        writeString( PREF_KEY_COMPANY, company != null ? company : "" );
        writeString( PREF_KEY_USERNAME, username != null ? username : "" );
        writeString( PREF_KEY_PASSWORD, password != null ? password : "" );
        if (authToken != null) {
            // the token is stored in numbered chunks of chunkSize characters
            int i = 0, offset = 0;
            // Writes chunks of at most chunkSize characters at indexes 0 upward; an empty token
            // writes none.
            while (offset < authToken.length()) {
                final String subToken = authToken.substring( offset, Math.min( authToken.length(), offset + chunkSize ) );
                writeString( PREF_KEY_SSO_SESSION_AUTH_TOKEN_ + i++, subToken );
                offset += chunkSize;
            }
            // Blanks chunks left over from a longer earlier token, for example chunk 2 when the
            // token shrinks from 3 chunks to 2, so load() does not append a stale tail.
            while (!readString( PREF_KEY_SSO_SESSION_AUTH_TOKEN_ + i ).isEmpty()) {
                writeString( PREF_KEY_SSO_SESSION_AUTH_TOKEN_ + i++, "" );
            }
        }
        writeBoolean( PREF_USER_LOGIN_ENCRYPTED, true );
        writeInt( PREF_KEY_LOGIN_TYPE, loginType != null ? loginType.ordinal() : 0 );
        CredentialStore.instance = this;
    }

    private boolean readBoolean(final String key) {
        return SecurePreferences.getBoolean( key, false );
    }

    private int readInt(final String key) {
        return SecurePreferences.getInt( key, 0 );
    }

    /**
     * Missing keys come back as "", which the chunk loops treat as the end marker.
     */
    private String readString(final String key) {
        return SecurePreferences.getDecryptedValue( key, "" );
    }

    private void writeBoolean(final String key, final Boolean value) {
        try {
            SecurePreferences.setBoolean( key, value );
        } catch (final SecureStorageException ignored) {
        }
    }

    private void writeInt(final String key, final int value) {
        try {
            SecurePreferences.setInt( key, value );
        } catch (final SecureStorageException ignored) {
        }
    }

    /**
     * A SecureStorageException is swallowed, so the value is simply not stored.
     */
    private void writeString(final String key, final String value) {
        try {
            SecurePreferences.setEncryptedValue( key, value );
        } catch (final SecureStorageException ignored) {
        }
    }

}
