package com.qiniu.droid.rtc.peer;

import android.content.Context;

public class AddressProvider {
    /**
     * Base URL of the room service; the room auth request goes below it.
     */
    public static String getBaseUrl(Context context) {
        return "https://rtc.videoclass.example";
    }
}
