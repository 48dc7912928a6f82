package com.belroto.core.cache;

import java.security.MessageDigest;

/**
 * Hex MD5 digests, used as cache file names.
 */
public class MD5 {

    /** The lower-case hex MD5 of the text, or null when it can't be computed. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
