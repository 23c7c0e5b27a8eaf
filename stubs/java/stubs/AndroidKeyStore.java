/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider under that
 * name whose key store keeps AES keys under their alias in memory, and whose AES key generator
 * takes a KeyGenParameterSpec and files the new key under the spec's alias, so Vault's own code
 * saves and restores the session. install() adds it once to the running JVM.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
    /**
     * Keys live only in this static map, shared by every instance and lost when the JVM exits,
     * whereas the device's key store keeps them across app restarts.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) {
            throw new UnsupportedOperationException();
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            var parameters = (KeyGenParameterSpec) spec;
            alias = parameters.getKeystoreAlias();
            if (parameters.getKeySize() > 0) bits = parameters.getKeySize();
            if (random != null) this.random = random;
        }
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is needed"); }
        @Override protected void engineInit(int bits, SecureRandom random) { throw new IllegalStateException("A KeyGenParameterSpec is needed"); }
        @Override protected SecretKey engineGenerateKey() {
            var bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            // This is a plain SecretKeySpec that exposes its bytes through getEncoded and works
            // with any cipher mode or IV, because the spec's purposes, block modes and paddings
            // are ignored; Android keystore keys hide their bytes and enforce those settings.
            var key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
