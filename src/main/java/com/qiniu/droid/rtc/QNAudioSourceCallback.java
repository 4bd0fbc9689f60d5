/*
 * Declares no methods, so implementing it adds no callbacks.
 */
package com.qiniu.droid.rtc;

public interface QNAudioSourceCallback {
}
