/*
 * A Java security provider named "AndroidKeyStore" that offers a KeyStore and an AES KeyGenerator,
 * both backed by one static map of secret keys by alias. Generator, once initialised with a
 * KeyGenParameterSpec, makes an AES key and puts it in the map under the spec's alias. Store then
 * reads, lists and deletes entries of that map. Keys live only in memory for the life of the
 * process. Lookups by this name find the provider only after install has added it.
 */
package start;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Test host: the phone's "AndroidKeyStore" (secret keys made and kept by alias), which Robolectric does not provide.
 * With it the app's SecurePreferences stores the session, and the key of an encrypted database, as on a phone, so a
 * restart of the app finds them again. The host installs it for every run.
 */
final class DeviceKeyStore extends Provider {
    /**
     * Static and shared by every Store and Generator instance, so keys outlive any single KeyStore
     * object or Host. It is a concurrent map because both classes reach it from whichever thread
     * calls them.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    /**
     * Private, so install is the only place that creates the provider.
     */
    private DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "the device key store of the test host");
        // newInstance is overridden so the private nested classes are built directly. The default
        // reflective lookup needs a public constructor, which these classes lack.
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    static void install() {
        // The check by name means repeated Host constructions add the provider once. addProvider
        // appends it last, so only requests that name "AndroidKeyStore" reach it.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
    }

    private static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Only secret keys are accepted; any other Key type fails the cast with a
         * ClassCastException.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Storing and loading do nothing, so the map alone holds the entries.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    private static final class Generator extends KeyGeneratorSpi {
        private String alias;
        /**
         * Used when the spec gives no positive key size.
         */
        private int size = 256;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("the key store makes keys only for a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
            // A spec with key size 128 gives AES-128; a spec reporting -1 leaves the size at 256.
            if (((KeyGenParameterSpec) params).getKeySize() > 0) size = ((KeyGenParameterSpec) params).getKeySize();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            // The requested key size is ignored, and the call fails as the spec-less init does.
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // SunJCE is named so that the JDK's own provider makes the key, not this
                // Generator.
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(size);
                SecretKey key = aes.generateKey();
                // A later key generated for the same alias replaces the earlier one.
                KEYS.put(alias, key);
                return key;
            } catch (GeneralSecurityException e) {
                // The checked exception is wrapped because engineGenerateKey declares none.
                throw new ProviderException(e);
            }
        }
    }
}
