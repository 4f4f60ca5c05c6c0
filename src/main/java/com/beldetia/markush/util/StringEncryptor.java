/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding and Base64-encodes the result; decrypt
 * reverses those steps. Both directions build their Cipher through initChiper from the key bytes,
 * so decrypt must be given the same key bytes that encrypt used.
 */
package com.beldetia.markush.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.ArrayUtils;

/**
 * Manages the encryption of String objects.
 *
 */
public final class StringEncryptor {

    private static final String CHIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int CHIPHER_KEY_LENGTH = 16;
    private static final Charset CHARSET = Charset.forName("UTF-8");

    private StringEncryptor() {
    }

    public static String encrypt(String value, byte[] key) throws GeneralSecurityException {
        Cipher cipher = initChiper(key, Cipher.ENCRYPT_MODE);

        // Text is encoded as UTF-8 here and decoded as UTF-8 in decrypt, so non-ASCII characters
        // survive the round trip.
        byte[] original = value.getBytes(CHARSET);
        byte[] encrypted = cipher.doFinal(original);
        return DatatypeConverter.printBase64Binary(encrypted);
    }

    public static String decrypt(String value, byte[] key) throws GeneralSecurityException {
        Cipher cipher = initChiper(key, Cipher.DECRYPT_MODE);

        byte[] encrypted = DatatypeConverter.parseBase64Binary(value);
        // doFinal can throw a GeneralSecurityException subtype when the padding does not check
        // out, for example with different key bytes.
        byte[] original = cipher.doFinal(encrypted);
        return new String(original, CHARSET);
    }

    private static Cipher initChiper(byte[] key, int mode) throws GeneralSecurityException {
        // Keys shorter than 16 bytes are rejected; longer keys are accepted, but only their first
        // 16 bytes form the AES key.
        if (key.length < CHIPHER_KEY_LENGTH) {
            throw new IllegalArgumentException("Key array to short.");
        }

        SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key, CHIPHER_KEY_LENGTH), "AES");
        // The IV is derived from the reversed key
        byte[] ivArray = key.clone();
        // For a 20-byte key the IV is bytes 19 down to 4 of the original while the AES key is
        // bytes 0 to 15; for exactly 16 bytes the IV is the key in reverse order.
        ArrayUtils.reverse(ivArray);
        IvParameterSpec ivSpec = new IvParameterSpec(Arrays.copyOf(ivArray, CHIPHER_KEY_LENGTH));
        Cipher cipher = Cipher.getInstance(CHIPHER_TRANSFORMATION);
        cipher.init(mode, keySpec, ivSpec);
        return cipher;
    }

}
