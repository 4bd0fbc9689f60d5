/*
 * Empty class in the socket entity package, with no fields or methods.
 */
package com.fenrorio.cloudcourse.webrtc.entity.socket;

public class SocketExtra {
}
