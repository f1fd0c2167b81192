// Stand-in for the native WebRTC engine (org.webrtc): the engine's library is not here, so it does not load.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    private static final String LIBRARY = "jingle_peerconnection_so";

    /** Loads the engine's native library; throws UnsatisfiedLinkError where it is missing. */
    public static void initialize(InitializationOptions options) {
        System.loadLibrary(LIBRARY);
        nativeInitializeAndroidGlobals(options.applicationContext);
    }

    public static Builder builder() {
        return new Builder();
    }

    public native PeerConnection createPeerConnection(
            PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer);

    private static native void nativeInitializeAndroidGlobals(Context context);

    private static native PeerConnectionFactory nativeCreatePeerConnectionFactory(
            JavaAudioDeviceModule audioDeviceModule);

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            // There is no check here that initialize ran, and no default audio module when none
            // was set, so this throws UnsatisfiedLinkError. WebRTC's builder throws
            // IllegalStateException first.
            return nativeCreatePeerConnectionFactory(audioDeviceModule);
        }
    }
}
