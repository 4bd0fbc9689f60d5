/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as 32 lowercase hex characters, or
 * an empty string if hashing throws.
 */
package com.fenrorio.cloudcourse.webrtc.utils;

import android.text.TextUtils;

import java.security.MessageDigest;

public class Md5Utils {
    public static String md5(String string) {
        byte[] hash;
        String result = "";
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
            result = toHex(hash);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(result)) return result;
        return result.toLowerCase();
    }

    private static String toHex(byte[] bytes) {
        StringBuffer md5str = new StringBuffer();
        int digital;
        for (int i = 0; i < bytes.length; i++) {
            digital = bytes[i];
            // Bytes are signed, so -1 (0xFF) becomes 255 and prints as ff, while 10 prints as a
            // with a leading zero added, giving 0a.
            if (digital < 0) digital += 256;
            if (digital < 16) md5str.append("0");
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString().toUpperCase();
    }
}
