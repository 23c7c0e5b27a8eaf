/*
 * Keeps one session token in the private "vault" preferences, encrypted with AES-GCM under an
 * Android Keystore key that is created the first time it is needed. save replaces any stored value
 * with a fresh IV and ciphertext in Base64. load accepts only a decrypted token of 64 lowercase
 * hex characters. Any other result wipes the stored values and returns null.
 */
package cn.torsatec.inventory;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
    private static final String ALIAS = "torsatec_session_v1";
    private final android.content.SharedPreferences prefs;

    Vault(Context context) {
        prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
    }

    /**
     * Reuses the key under ALIAS when it exists; otherwise it generates a 256-bit AES key for GCM
     * with no padding, kept inside the keystore.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    void clear() {
        // commit writes synchronously, so the values are gone when this returns.
        prefs.edit().clear().commit();
    }

    boolean save(String token) {
        // Clearing first means a failed encryption leaves no old token behind; the result is false
        // on any error, or commit's own result.
        clear();
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            return prefs.edit()
                    .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .commit();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Any failure, such as a bad IV, an authentication tag mismatch or a lost key, falls through
     * to clear, as does a token that is not 64 lowercase hex characters.
     */
    String load() {
        if (!prefs.contains("data")) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(
                    128,
                    Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP)));
            String token = new String(cipher.doFinal(
                    Base64.decode(prefs.getString("data", ""), Base64.NO_WRAP)),
                    StandardCharsets.UTF_8);
            if (token.matches("[a-f0-9]{64}")) return token;
        } catch (Exception ignored) {
        }
        clear();
        return null;
    }
}
