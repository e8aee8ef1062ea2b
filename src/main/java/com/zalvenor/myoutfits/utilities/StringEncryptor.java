package com.zalvenor.myoutfits.utilities;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests strings for the request checksum
 */
public class StringEncryptor {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * @param value the string to digest, taken as UTF-8
     * @param algorithm a MessageDigest algorithm name, e.g. "SHA-256"
     * @return the digest of value as a lowercase hex string
     */
    public static String securedString(String value, String algorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        byte[] digest = messageDigest.digest(value.getBytes("UTF-8"));

        char[] hex = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            hex[i * 2] = HEX_DIGITS[(digest[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[digest[i] & 0x0f];
        }
        return new String(hex);
    }
}
