package com.gardaza.app.network

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

/**
 * Who the bridge is, by its certificate.
 *
 * The pin is the SHA-256 fingerprint of that certificate, and a pinned client talks only
 * to a certificate with that fingerprint. Names are not checked: the pin is the identity.
 */
object MacPin {

    /** SHA-256, lowercase hex: 32 bytes, 64 characters. */
    private val PIN = Regex("^[0-9a-f]{64}$")

    /**
     * Exact and lowercase only: an uppercase or colon-separated fingerprint is refused, since it
     * could never equal what of() produces.
     */
    fun isPin(pin: String): Boolean = PIN.matches(pin)

    /** The pin of a certificate — the lowercase hex SHA-256 of its DER. */
    fun of(certificate: X509Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString("") { "%02x".format(it) }

    /**
     * A client that trusts exactly one certificate: the one these glasses were given
     * for this Mac.
     *
     * Without a valid pin the base client comes back unchanged.
     */
    fun forMac(base: OkHttpClient, pin: String): OkHttpClient {
        // A malformed pin, the empty string included, leaves the base client's own certificate
        // checking in place.
        if (!isPin(pin)) return base

        val trust = Trust(pin)
        val ssl = SSLContext.getInstance("TLS").apply {
            // No key managers, so no client certificate is ever offered; the default source of
            // randomness is used.
            init(null, arrayOf<TrustManager>(trust), null)
        }

        // The same Trust goes in beside the factory, so OkHttp works from this pin check rather
        // than the platform's default trust.
        return base.newBuilder()
            .sslSocketFactory(ssl.socketFactory, trust)
            // The pin is the identity; the name answers to it.
            .hostnameVerifier { _, session -> presented(session) == pin }
            // Only modern TLS.
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .build()
    }

    /**
     * Whether the error, or one of its first causes, is a certificate being refused.
     */
    fun refusedTheLock(error: Throwable?): Boolean =
        generateSequence(error) { it.cause }.take(8).any {
            // At most eight links deep, which is enough for wrapped handshake errors and still
            // ends if the causes form a cycle.
            it is CertificateException || it is SSLPeerUnverifiedException
        }

    /**
     * Any failure to read the peer's certificates gives null, which never equals a pin, so the
     * name check refuses.
     */
    private fun presented(session: SSLSession): String? = runCatching {
        (session.peerCertificates.firstOrNull() as? X509Certificate)?.let(MacPin::of)
    }.getOrNull()

    class Trust(private val pin: String) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?): Unit =
            throw CertificateException("the glasses take no client certificates")

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            val leaf = chain?.firstOrNull()
                ?: throw CertificateException("the Mac presented no certificate")
            // A certificate that isn't this Mac's is not this Mac — whoever signed it.
            if (of(leaf) != pin) throw CertificateException(
                "not the certificate these glasses were given for this Mac",
            )
        }

        /** The same check, in the form that also takes the host and returns the chain. */
        fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            host: String?,
        ): List<X509Certificate> {
            // The pin check runs first; the chain then comes back as presented, in its own order.
            checkServerTrusted(chain, authType)
            return chain?.toList() ?: emptyList()
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }
}
