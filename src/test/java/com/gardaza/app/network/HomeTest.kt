package com.gardaza.app.network

import java.io.ByteArrayOutputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class HomeTest {
    private val pin = "a".repeat(64)
    /**
     * Time only moves when a test adds to this field.
     */
    private var clock = 0L

    /**
     * Counts looks and applies HomeFinder's own `wanted` filter to the canned finds.
     */
    private class Looks(var finds: List<HomeFinder.Found>) : HomeFinder.Search {
        var count = 0
        override fun look(forMs: Long, stop: () -> Boolean, wanted: (HomeFinder.Found) -> Boolean): List<HomeFinder.Found> {
            count++
            return finds.filter(wanted)
        }
    }

    private fun finder(search: HomeFinder.Search, answers: Set<String>, moves: MutableList<HomeFinder.Home>) =
        HomeFinder(pin, HomeFinder.Home("192.168.1.5", 8443), { host, _ -> host in answers }, search,
            { clock }, { it.run() }, { moves += it })

    @Test
    fun theMacsOwnAddressIsProbedAndKept() {
        val moves = mutableListOf<HomeFinder.Home>()
        val finder = finder(Looks(emptyList()), setOf("192.168.1.9"), moves)

        finder.macSaid(listOf("fe80::1", "192.168.1.7", "192.168.1.9"), 8443)
        finder.macSaid(listOf("192.168.1.9"), 8443)   // the kept home now: nothing to do

        assertEquals(listOf(HomeFinder.Home("192.168.1.9", 8443)), moves)
    }

    @Test
    fun looksThatFindNothingBackOffAndAFindMovesHome() {
        val moves = mutableListOf<HomeFinder.Home>()
        val looks = Looks(listOf(HomeFinder.Found("8.8.8.8", 8443, null)))
        val finder = finder(looks, setOf("8.8.8.8", "10.0.0.4"), moves)

        // The first look finds 8.8.8.8. That host answers the probe, yet it never appears in
        // moves.
        finder.homeUnreachable()
        clock += HomeFinder.LOOK_EVERY_MS
        finder.homeUnreachable()        // the gap doubled: too soon
        assertEquals(1, looks.count)
        clock += HomeFinder.LOOK_EVERY_MS
        looks.finds = listOf(HomeFinder.Found("10.0.0.4", 8443, null))
        finder.homeUnreachable()

        assertEquals(2, looks.count)
        assertEquals(listOf(HomeFinder.Home("10.0.0.4", 8443)), moves)
    }

    @Test
    fun mdnsRepliesAreFollowedFromTypeToAddress() {
        // Builds a DNS response by hand, in the message format mDNS uses.
        val reply = ByteArrayOutputStream().apply {
            fun u16(v: Int) { write(v ushr 8); write(v and 0xff) }
            fun name(vararg labels: String) { labels.forEach { write(it.length); write(it.toByteArray()) }; write(0) }
            // Each record is type, class 1, a TTL of 120 split across two 16-bit halves, the data
            // length, then the data.
            fun record(type: Int, data: ByteArray) { u16(type); u16(1); u16(0); u16(120); u16(data.size); write(data) }
            // Header: id 0x1234, flags 0x8400 (a response, authoritative), no questions, three
            // answers.
            u16(0x1234); u16(0x8400); u16(0); u16(3); u16(0); u16(0)
            name("_seeli", "_tcp", "local")
            // PTR record (type 12): the label "desk" followed by the compression pointer C0 0C,
            // which points to offset 12. Offset 12 is the first name, placed straight after the
            // 12-byte header.
            record(12, ByteArrayOutputStream().apply { write(4); write("desk".toByteArray()); write(0xc0); write(12) }.toByteArray())
            name("desk", "_seeli", "_tcp", "local")
            // SRV record (type 33): priority 0, weight 0, port 0x20FB, which is 8443, and target
            // mac.local.
            record(33, byteArrayOf(0, 0, 0, 0, 0x20, 0xfb.toByte(), 3) + "mac".toByteArray() + byteArrayOf(5) + "local".toByteArray() + byteArrayOf(0))
            name("mac", "local")
            // A record (type 1) giving mac.local the address 192.168.1.20.
            record(1, byteArrayOf(192.toByte(), 168.toByte(), 1, 20))
        }.toByteArray()

        assertEquals(listOf(HomeFinder.Found("192.168.1.20", 8443, null)), MdnsSearch.found(reply, 0x1234))
        // A reply with the wrong id gives nothing. A reply cut to 40 bytes also gives an empty
        // list rather than an error.
        assertEquals(emptyList<HomeFinder.Found>(), MdnsSearch.found(reply, 0x4321))
        assertEquals(emptyList<HomeFinder.Found>(), MdnsSearch.found(reply.copyOf(40), 0x1234))
    }

    @Test
    fun thePinnedClientTrustsTheMacsCertificateAndNoOther() {
        // Both certificates name localhost, so only the pin can tell them apart.
        val mac = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val other = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(mac).build().sslSocketFactory(), false)
            repeat(2) { enqueue(MockResponse().setBody("ok")) }
            start()
        }
        val request = Request.Builder().url(server.url("/health")).build()

        // Pinned to the certificate the server really uses, the call goes through.
        MacPin.forMac(OkHttpClient(), MacPin.of(mac.certificate)).newCall(request).execute().use {
            assertEquals("ok", it.body!!.string())
        }
        try {
            MacPin.forMac(OkHttpClient(), MacPin.of(other.certificate)).newCall(request).execute()
            fail("another certificate was trusted")
        } catch (e: Exception) {
            // The failure with the other pin must be one that refusedTheLock recognises.
            assertTrue(MacPin.refusedTheLock(e))
        }
        server.shutdown()
    }
}
