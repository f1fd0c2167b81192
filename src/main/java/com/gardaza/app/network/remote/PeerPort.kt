package com.gardaza.app.network.remote

/** Makes peers: the engine under the direct line. */
interface PeerPort {
    /** False when the engine cannot run here; the line then goes home instead. */
    fun available(): Boolean

    /** A new peer with one data channel, or null if it could not be made. */
    fun create(iceServers: List<IceServer>, events: PeerEvents): Peer?
}

/** One peer connection and its data channel, as [DirectLine] drives it. */
interface Peer {
    /** Hands back the offer's SDP, or null if none was made. */
    fun createOffer(done: (String?) -> Unit)

    /** Sets [sdp] as the local description. */
    fun setOffer(sdp: String, done: (Boolean) -> Unit)

    /** Sets the Mac's answer as the remote description. */
    fun setAnswer(sdp: String, done: (Boolean) -> Unit)

    fun addCandidate(candidate: String, mid: String?)

    /** Sends one binary message on the channel; false if it was not taken. */
    fun send(data: ByteArray): Boolean

    /** Bytes sent on the channel and not yet gone out. */
    fun bufferedAmount(): Long

    fun close()
}

/** What a [Peer] reports to its owner. */
interface PeerEvents {
    fun onLocalCandidate(candidate: String, mid: String?)
    fun onConnectionState(state: PeerState)
    fun onChannelOpen()
    fun onChannelMessage(data: ByteArray, binary: Boolean)
    fun onChannelClosed()
    fun onBufferedAmountChange()
}

/** The connection states the owner hears of. */
enum class PeerState { CONNECTED, DISCONNECTED, FAILED, CLOSED }

/** A STUN or TURN server the desk hands out; TURN ones carry a username and credential. */
data class IceServer(
    val urls: List<String>,
    val username: String?,
    val credential: String?,
)
