package com.gardaza.app.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Is there something at this address that holds our certificate?
 *
 * The only proof is the bridge answering over a handshake that checks the pin.
 */
object MacProbe {

    /** How long the connect and the read may each take. */
    private const val WAIT_MS = 3_000L

    /**
     * True when the whole handshake completes: TCP, the pinned TLS, and an HTTP answer back.
     *
     * Any status at all comes back true — a 401 is still the bridge having answered.
     * A bare TCP connection is not an answer.
     */
    fun shows(base: OkHttpClient, pin: String, host: String, port: Int): Boolean {
        // Bad input answers false without touching the network.
        if (!MacPin.isPin(pin) || !HomeFinder.isIpv4(host) || port !in 1..65535) return false
        // One attempt with a 6 s ceiling: connect and read get 3 s each, and no retry stretches
        // the wait.
        val pinned = MacPin.forMac(
            base.newBuilder()
                .connectTimeout(WAIT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(WAIT_MS, TimeUnit.MILLISECONDS)
                .callTimeout(2 * WAIT_MS, TimeUnit.MILLISECONDS)
                // A redirect is not the bridge answering, so it is not followed.
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .build(),
            pin,
        )
        val request = Request.Builder().url("https://$host:$port/health").get().build()
        return try {
            // use closes the response at once, and the status itself is never looked at.
            pinned.newCall(request).execute().use { true }
        } catch (_: Exception) {
            // A closed door, a filtered port, a refused certificate and a server speaking
            // the wrong protocol are all the same answer here.
            false
        }
    }
}
