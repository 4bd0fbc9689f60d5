package com.qiniu.droid.rtc.util;

public final class HashUtils {

    private HashUtils() {
    }

    /**
     * Folds the string's hash into seed; a null string counts as 0.
     */
    public static int hash(int seed, String value) {
        return 37 * seed + (value == null ? 0 : value.hashCode());
    }
}
