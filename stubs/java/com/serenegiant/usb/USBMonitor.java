// Stand-in for the UVC camera library (not served): the USB monitor the camera helper hands out; callers
// use it only as a type.
package com.serenegiant.usb;

public class USBMonitor {
}
