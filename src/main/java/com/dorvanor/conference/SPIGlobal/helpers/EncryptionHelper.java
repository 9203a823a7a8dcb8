/*
 * Turns a credential string into Base64 text and back with AES in CBC mode. encryptToken draws a
 * fresh random 16-byte IV on each call and puts it in front of the cipher text; decryptToken
 * splits the first 16 decoded bytes off as the IV and decrypts the rest. The key is rebuilt on
 * every call from a constant seed, so the same key is derived each time and stored text stays
 * readable across runs. Any exception is logged and turned into null.
 */
package com.dorvanor.conference.SPIGlobal.helpers;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the sign-in credentials kept in the preferences (AES/CBC, a random IV before the
 * cipher text, Base64 text). Both methods return null for null or unreadable input.
 */
public class EncryptionHelper {

    private static final String TAG = EncryptionHelper.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SEED = "SPIGlobal preferences";

    /**
     * Hashes the seed with SHA-256 and keeps the first 16 of the 32 bytes, giving an AES-128 key.
     */
    private static SecretKeySpec key() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, 0, 16, "AES");
    }

    public static String encryptToken(String token) {
        if (token == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            // Because the IV is random, encrypting the same token twice gives different text.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Encryption failed", e);
            return null;
        }
    }

    public static String decryptToken(String encryptedToken) {
        if (encryptedToken == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(encryptedToken, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // Decoded input shorter than 16 bytes, or cipher text with bad padding, throws and is
            // returned as null.
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "Decryption failed", e);
            return null;
        }
    }
}
