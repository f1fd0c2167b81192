// Stand-in for the native WebRTC engine (org.webrtc): a media stream, which the direct line never uses.
package org.webrtc;

public class MediaStream {
}
