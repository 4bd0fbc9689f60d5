/*
 * Holds no fields or methods, so an instance carries no settings.
 */
package com.qiniu.droid.rtc;

public class QNBeautySetting {
}
