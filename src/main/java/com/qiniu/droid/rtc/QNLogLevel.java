/*
 * QNRTCEnv.setLogLevel prefixes each name with LS_ and looks it up in Logging.Severity, so names
 * must match those constants.
 */
package com.qiniu.droid.rtc;

public enum QNLogLevel {
    VERBOSE, INFO, WARNING, ERROR, NONE
}
