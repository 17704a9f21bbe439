/*
 * Stand-in for Android's keystore ("AndroidKeyStore" provider), which Robolectric lacks: installed
 * by the tests and the start so that MasterKey and EncryptedSharedPreferences run for real.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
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
 * Test-only stand-in for the platform's "AndroidKeyStore" JCA provider, which Robolectric lacks.
 * It offers the two services androidx.security's MasterKey and Tink's AndroidKeystoreKmsClient use:
 * KeyStore "AndroidKeyStore" (an in-memory map shared by the JVM, like the device's key store) and
 * KeyGenerator "AES" initialised with a KeyGenParameterSpec, whose key is a plain software AES key
 * stored under the spec's alias. Keys are not hardware-backed, nothing is persisted to disk.
 */
public final class FakeAndroidKeyStore extends Provider {
    public static final String NAME = "AndroidKeyStore";
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public FakeAndroidKeyStore() {
        super(NAME, "1.0", "Fake AndroidKeyStore for JVM tests");
        put("KeyStore." + NAME, FakeKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", FakeAesKeyGeneratorSpi.class.getName());
    }

    /** Registers the provider once (appended last, so it never replaces the JDK's own "AES" generator). */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new FakeAndroidKeyStore());
        }
    }

    public static final class FakeKeyStoreSpi extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates are not supported");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class FakeAesKeyGeneratorSpi extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("expected KeyGenParameterSpec, got " + params);
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator software = KeyGenerator.getInstance("AES", "SunJCE");
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
                if (random != null) software.init(size, random); else software.init(size);
                SecretKey key = software.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
