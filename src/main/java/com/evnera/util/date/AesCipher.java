/*
 * Decrypts Base64 text with AES keyed by the UTF-8 bytes of the given string and returns the
 * plaintext read as UTF-8. The public constant is a key callers can pass in.
 */
package com.evnera.util.date;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the peer API key that the server sends encrypted: AES/ECB/PKCS5Padding over the UTF-8
 * bytes of the key, ciphertext in standard Base64.
 */
public class AesCipher {
    public static final String key = "evnera-peer-key1";

    /**
     * Returns null when the data is null or does not decrypt with the key.
     */
    public static String decryptAes(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a null key, a key length AES rejects and wrong padding all end here as
            // null.
            return null;
        }
    }
}
