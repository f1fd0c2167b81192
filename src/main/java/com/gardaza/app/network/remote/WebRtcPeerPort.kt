package com.gardaza.app.network.remote

import android.content.Context
import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The real transport: a [PeerPort] over WebRTC. One [PeerConnectionFactory] is created on first use
 * and shared by every peer it creates.
 */
class WebRtcPeerPort(context: Context) : PeerPort {
    /**
     * The application context is kept because the factory lives as long as this port.
     */
    private val appContext = context.applicationContext

    /** Built on first use; null when the WebRTC engine could not load. */
    private val factory: PeerConnectionFactory? by lazy {
        // Loading is tried once: lazy keeps a failure as null, so the engine is not loaded again.
        runCatching {
            // initialize has to run before any factory is built.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions(),
            )
            // Log loudly if the WebRTC engine ever starts the microphone; the direct line never asks it to.
            val adm = JavaAudioDeviceModule.builder(appContext)
                .setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
                    override fun onWebRtcAudioRecordStart() {
                        Log.e(TAG, "the WebRTC engine started the microphone; the direct line never asks it to")
                    }
                    override fun onWebRtcAudioRecordStop() {}
                })
                .createAudioDeviceModule()
            PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
        }.onFailure { Log.e(TAG, "the WebRTC engine could not load: ${it.message}") }.getOrNull()
    }

    /**
     * The first call is what loads the engine.
     */
    override fun available(): Boolean = factory != null

    override fun create(iceServers: List<IceServer>, events: PeerEvents): Peer? {
        val factory = factory ?: return null

        val servers = iceServers.map {
            PeerConnection.IceServer.builder(it.urls).apply {
                // Username and password are set only when the server has them.
                it.username?.let(this::setUsername)
                it.credential?.let(this::setPassword)
            }.createIceServer()
        }

        val rtcConfig = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

        val peer = WebRtcPeer(events)
        // Null here means no connection was made, so there is nothing to dispose.
        val connection = factory.createPeerConnection(rtcConfig, peer.observer) ?: return null
        // If the data channel cannot be made, the connection is disposed and no peer is returned.
        if (!peer.attach(connection)) {
            connection.dispose()
            return null
        }
        return peer
    }

    private companion object {
        private const val TAG = "WebRtcPeerPort"
    }
}
