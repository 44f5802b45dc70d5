package com.intel.internal.storage;

import android.util.Base64;

import com.intel.common.Logger;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/**
 * Encrypts the values Storage keeps, with AES-GCM. The key is held in the Android key store, so
 * it never leaves the device and survives restarts; where no Android key store exists (a JVM
 * host), a key is made for the life of the process. Output is Base64 text: a random IV followed
 * by the cipher text.
 */
public final class Crypto {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "CSDKStorageKey";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt reads the IV as the first 12 bytes, so this must equal the length of cipher.getIV()
     * in encrypt.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends the 16-byte tag to the cipher text: a 5-byte value gives 12 + 5 + 16 = 33
     * bytes, which is 44 Base64 characters.
     */
    private static final int TAG_BITS = 128;

    private static Key key;

    private Crypto() {
    }

    /**
     * @return the Base64 cipher text of value, or null for a null value.
     */
    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the provider makes a new one on each call and the same value
            // encrypts differently every time.
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt the stored value", e);
        }
    }

    /**
     * @return the plain text of a value made by encrypt, or null for a null value.
     */
    public static String decrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Data that was changed, cut short or sealed under another key fails the tag check and
            // throws here.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to decrypt the stored value", e);
        }
    }

    /**
     * Synchronized so two threads cannot both create and assign a key at once.
     */
    private static synchronized Key getKey() throws Exception {
        if (key == null) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
                // An Android key store has to be loaded before use; null means no password.
                keyStore.load(null);
                // A key is generated only when the alias is absent, so values sealed earlier keep
                // decrypting.
                if (!keyStore.containsAlias(KEY_ALIAS)) {
                    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
                    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());
                    generator.generateKey();
                }
                key = keyStore.getKey(KEY_ALIAS, null);
            } catch (Exception e) {
                // This key lives only in memory, so values sealed with it cannot be decrypted
                // after the process ends.
                Logger.warning("No Android key store, using a key for this process: " + e.getMessage());
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256, new SecureRandom());
                key = generator.generateKey();
            }
        }
        return key;
    }
}
