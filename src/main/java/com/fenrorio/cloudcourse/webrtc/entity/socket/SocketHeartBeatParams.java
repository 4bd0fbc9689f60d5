/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package com.fenrorio.cloudcourse.webrtc.entity.socket;

public class SocketHeartBeatParams {
}
