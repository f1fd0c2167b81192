// Stand-in for the native WebRTC engine (org.webrtc.audio): the audio device module's builder.
package org.webrtc.audio;

import android.content.Context;

public class JavaAudioDeviceModule {
    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    private final Context context;
    private final AudioRecordStateCallback audioRecordStateCallback;

    private JavaAudioDeviceModule(Context context, AudioRecordStateCallback audioRecordStateCallback) {
        this.context = context;
        // The callback is only stored; nothing here ever calls onWebRtcAudioRecordStart or
        // onWebRtcAudioRecordStop, unlike WebRTC's module.
        this.audioRecordStateCallback = audioRecordStateCallback;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private AudioRecordStateCallback audioRecordStateCallback;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
            this.audioRecordStateCallback = callback;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(context, audioRecordStateCallback);
        }
    }
}
