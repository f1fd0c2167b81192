package com.gardaza.app.network.remote

/**
 * Checks the fingerprint an SDP carries against a pinned one.
 */
object SdpFingerprint {

    private const val PREFIX = "a=fingerprint:"

    /** True only when the SDP carries exactly one sha-256 fingerprint and it is [pinned]. */
    fun matches(sdp: String, pinned: String): Boolean {
        val lines = sdp.split(Regex("\\r?\\n")).map { it.trim() }
            .filter { it.lowercase().startsWith(PREFIX) }
        // More than one fingerprint line is refused.
        if (lines.size != 1) return false
        // algorithm SP hash; two fields, or it is not a fingerprint.
        val fields = lines[0].substring(PREFIX.length).trim()
            .split(Regex("\\s+"))
        if (fields.size != 2) return false
        // Any other algorithm fails, even with a matching hash.
        if (fields[0].lowercase() != "sha-256") return false
        return normalize(fields[1]) == normalize(pinned)
    }

    /**
     * "ab:cd:EF" and "ABCDEF" compare equal.
     */
    private fun normalize(fingerprint: String): String =
        fingerprint.replace(":", "").uppercase()
}
