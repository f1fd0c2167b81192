// Stand-in for the native WebRTC engine (org.webrtc): the connection's work is native and needs the engine loaded.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    /**
     * These three enums have no constants here, unlike WebRTC's, so onSignalingChange,
     * onIceConnectionChange and onIceGatheringChange can only ever be given null.
     */
    public enum SignalingState {}

    public enum IceConnectionState {}

    public enum IceGatheringState {}

    public enum SdpSemantics { UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onConnectionChange(PeerConnectionState newState);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;

        /**
         * sdpSemantics stays null unless it is set, where WebRTC's constructor defaults it to
         * UNIFIED_PLAN and fills many other fields.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public native void createOffer(SdpObserver observer, MediaConstraints constraints);

    public native void setLocalDescription(SdpObserver observer, SessionDescription sdp);

    public native void setRemoteDescription(SdpObserver observer, SessionDescription sdp);

    public native boolean addIceCandidate(IceCandidate candidate);

    public native DataChannel createDataChannel(String label, DataChannel.Init init);

    public native void close();

    public native void dispose();
}
