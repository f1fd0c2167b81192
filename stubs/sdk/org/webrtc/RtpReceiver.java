// Stand-in for the native WebRTC engine (org.webrtc): an RTP receiver, which the direct line never uses.
package org.webrtc;

public class RtpReceiver {
}
