/*
 * Wraps one WebRTC peer connection and a single ordered data channel behind the Peer interface.
 * The factory creates the connection with this peer's observer, then attach stores the connection
 * and opens the channel; until then, each signalling method reports failure and the others do
 * nothing. Connection-state changes and local ICE candidates reach PeerEvents through the
 * observer, while channel opening, closing, messages and buffer changes come through the channel
 * observer registered in attach. close tears down the channel before the connection.
 */
package com.gardaza.app.network.remote

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.nio.ByteBuffer

/**
 * A [Peer] over a WebRTC data channel. Every native object created in [attach] is kept and disposed
 * in [close].
 */
internal class WebRtcPeer(private val events: PeerEvents) : Peer {
    /**
     * Set only by attach; it is null before attach and after close, which makes every method below
     * fail or do nothing.
     */
    private var connection: PeerConnection? = null
    private var channel: DataChannel? = null

    /**
     * done gets the offer's SDP text on success, and null on failure or when no connection is
     * attached; the set callbacks stay empty because nothing is applied here.
     */
    override fun createOffer(done: (String?) -> Unit) {
        val conn = connection
        if (conn == null) {
            done(null)
            return
        }
        conn.createOffer(object : SdpObserver {
            override fun onCreateSuccess(offer: SessionDescription) = done(offer.description)
            override fun onCreateFailure(error: String?) = done(null)
            override fun onSetSuccess() {}
            override fun onSetFailure(error: String?) {}
        }, MediaConstraints())
    }

    /**
     * Applies the given SDP as this side's local description, typed as an offer; done reports
     * whether the connection accepted it.
     */
    override fun setOffer(sdp: String, done: (Boolean) -> Unit) {
        val conn = connection
        if (conn == null) {
            done(false)
            return
        }
        conn.setLocalDescription(object : SdpObserver {
            override fun onSetSuccess() = done(true)
            override fun onSetFailure(error: String?) = done(false)
            override fun onCreateSuccess(description: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    /**
     * Applies the given SDP as the remote side's description, typed as an answer; done reports
     * acceptance, and is false without a connection.
     */
    override fun setAnswer(sdp: String, done: (Boolean) -> Unit) {
        val conn = connection
        if (conn == null) {
            done(false)
            return
        }
        conn.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() = done(true)
            override fun onSetFailure(error: String?) = done(false)
            override fun onCreateSuccess(description: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /**
     * With no connection, the candidate is dropped without any report.
     */
    override fun addCandidate(candidate: String, mid: String?) {
        // sdpMLineIndex is unused once sdpMid is set; 0 is conventional and ignored.
        connection?.addIceCandidate(IceCandidate(mid, 0, candidate))
    }

    /**
     * Sends the bytes marked as binary; returns false when there is no channel, and otherwise
     * whatever the channel's send returns.
     */
    override fun send(data: ByteArray): Boolean {
        val channel = this.channel ?: return false
        return channel.send(DataChannel.Buffer(ByteBuffer.wrap(data), true))
    }

    /**
     * Reports 0 when there is no channel, so before attach and after close the buffer looks empty.
     */
    override fun bufferedAmount(): Long = channel?.bufferedAmount() ?: 0L

    /**
     * The observer is unregistered first so no channel events arrive during teardown; nulling each
     * field after dispose makes a second close do nothing.
     */
    override fun close() {
        channel?.unregisterObserver()
        channel?.close()
        channel?.dispose()
        channel = null
        connection?.close()
        connection?.dispose()
        connection = null
    }

    /**
     * The observer the factory wires into the new connection. Only ICE candidates and
     * connection-state changes are passed on.
     */
    val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) =
            events.onLocalCandidate(candidate.sdp, candidate.sdpMid)

        // Only these four states are forwarded; the others, such as NEW and CONNECTING, are
        // dropped.
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> events.onConnectionState(PeerState.CONNECTED)
                PeerConnection.PeerConnectionState.DISCONNECTED -> events.onConnectionState(PeerState.DISCONNECTED)
                PeerConnection.PeerConnectionState.FAILED -> events.onConnectionState(PeerState.FAILED)
                PeerConnection.PeerConnectionState.CLOSED -> events.onConnectionState(PeerState.CLOSED)
                else -> {}
            }
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<MediaStream>) {}
    }

    /** Makes and wires the data channel on a new connection; false if it could not be made. */
    fun attach(made: PeerConnection): Boolean {
        // Stored before the channel is made, so the connection is kept even when channel creation
        // returns null.
        connection = made
        // Ordered delivery: messages are handed over in the order they were sent.
        val init = DataChannel.Init().apply { ordered = true }
        val createdChannel = made.createDataChannel("gardaza", init) ?: return false
        channel = createdChannel
        createdChannel.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = events.onBufferedAmountChange()
            override fun onStateChange() {
                // The state is read when the callback fires; CONNECTING and CLOSING produce no
                // event.
                when (createdChannel.state()) {
                    DataChannel.State.OPEN -> events.onChannelOpen()
                    DataChannel.State.CLOSED -> events.onChannelClosed()
                    else -> {}
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Copies the bytes between the buffer's position and its limit into a new array,
                // along with the sender's binary flag.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                events.onChannelMessage(bytes, buffer.binary)
            }
        })
        return true
    }
}
