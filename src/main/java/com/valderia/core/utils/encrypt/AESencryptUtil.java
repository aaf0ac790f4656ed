package com.valderia.core.utils.encrypt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode with PKCS7 padding. The key is the text's bytes: 16, 24 or 32 characters, such as
 * an MD5 in hex.
 */
public final class AESencryptUtil {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * The key of the default instance, which encrypts the debug logs.
     */
    private static final String DEFAULT_KEY = "YOUR_LOG_AES_KEY";
    private static final AESencryptUtil DEFAULT_INSTANCE = new AESencryptUtil(DEFAULT_KEY);

    private final String key;

    public AESencryptUtil(String key) {
        this.key = key;
    }

    public static AESencryptUtil getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Encrypts under this instance's key; the result is upper-case hex.
     */
    public String encryptForHexString(String text) throws Exception {
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key);
        StringBuilder sb = new StringBuilder(encrypted.length * 2);
        for (byte b : encrypted) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Encrypts the text; the result is Base64 on one line, or null when it can't be encrypted.
     */
    public static String EncryptP7(String text, String key) {
        try {
            return Base64.encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reverses EncryptP7; null when the text can't be decrypted under the key.
     */
    public static String DecryptP7(String base64, String key) {
        try {
            return new String(crypt(Cipher.DECRYPT_MODE, Base64.decode(base64, Base64.NO_WRAP), key), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] crypt(int mode, byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher.doFinal(data);
    }
}
