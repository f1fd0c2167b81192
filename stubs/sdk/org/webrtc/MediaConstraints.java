// Stand-in for the native WebRTC engine (org.webrtc): the constraints an offer is made with (none here).
package org.webrtc;

public class MediaConstraints {
}
