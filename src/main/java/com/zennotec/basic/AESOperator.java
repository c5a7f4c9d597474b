package com.zennotec.basic;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the values that travel to the court platform (phones, passwords, accounts,
 * names). AES/CBC/PKCS5Padding with a fixed key and a fixed IV, so the same plain text always
 * gives the same cipher text; callers compare encrypted values with each other and rely on this.
 * The cipher text is standard Base64 (java.util.Base64, not android.util.Base64), so a plain JVM
 * program can use this class unchanged to encrypt and decrypt the same values.
 */
public class AESOperator {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * 16 bytes each (AES-128). Changing either makes every stored or server-side value unreadable.
     */
    private static final byte[] KEY = "ZennotecYhyTs361".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "0102030405060708".getBytes(StandardCharsets.US_ASCII);

    private static volatile AESOperator instance;

    private AESOperator() {
    }

    public static AESOperator getInstance() {
        if (instance == null) {
            synchronized (AESOperator.class) {
                if (instance == null) {
                    instance = new AESOperator();
                }
            }
        }
        return instance;
    }

    /**
     * Returns Base64 of the encrypted UTF-8 bytes. Null or empty text gives "" rather than a
     * cipher text. Any failure is thrown as a RuntimeException, so callers need no checked catch.
     */
    public String encrypt(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new RuntimeException("AES encrypt failed", e);
        }
    }

    /**
     * Reverses encrypt. Null or empty text gives "". Line breaks and other non-Base64 characters in
     * the input are skipped. Text that is not a cipher text of this key throws a RuntimeException.
     */
    public String decrypt(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        try {
            byte[] encrypted = Base64.getMimeDecoder().decode(text);
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("AES decrypt failed", e);
        }
    }

    /** A new Cipher per call: Cipher instances are not thread-safe. */
    private static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }
}
