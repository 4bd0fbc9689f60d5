// Stand-in for the WebRTC library: peer connections that make and accept SDP text for the tracks
// added, report ICE connected once both descriptions are set, deliver frames from sources to local
// sinks, raise remote streams from the remote description and report stats counted from what passed
// through. No media crosses the network.
package org.webrtc;
