// Stand-in for the native WebRTC engine (org.webrtc): what the engine reports about an SDP.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
