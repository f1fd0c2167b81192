// Stand-in for the native WebRTC engine (org.webrtc): the channel's work is native and needs the engine loaded.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    /**
     * Init carries only ordered here, while WebRTC's also has retransmit, protocol, negotiated and
     * id fields.
     */
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public native void registerObserver(Observer observer);

    public native void unregisterObserver();

    public native State state();

    public native long bufferedAmount();

    public native boolean send(Buffer buffer);

    public native void close();

    public native void dispose();
}
