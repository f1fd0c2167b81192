/*
 * These tests check the direct line's pure rules without Robolectric. Text is cut into frames and
 * rebuilt by `FrameDecoder`, malformed input is refused, `LineControl` parses and builds the
 * line's own messages, and `RemoteDetails` is validated, parsed and turned into a desk socket URL.
 */
package com.gardaza.app.network.remote

import com.gardaza.app.network.remote.FrameDecoder.Reason.MALFORMED
import com.gardaza.app.network.remote.FrameDecoder.Reason.NOT_UTF8
import com.gardaza.app.network.remote.FrameDecoder.Reason.TOO_LARGE
import com.gardaza.app.network.remote.FrameDecoder.Result.Message
import com.gardaza.app.network.remote.FrameDecoder.Result.Partial
import com.gardaza.app.network.remote.FrameDecoder.Result.Refused
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The direct line's rules: its framing, its control messages, and the details of a way back. */
class LineRulesTest {
    private val fp = List(32) { "AB" }.joinToString(":")

    @Test fun framingRoundTripsTextOfAnySize() {
        // There are three cases: empty text, multibyte characters, and 2·FRAME_BYTES+5 one-byte
        // characters. The last must span at least three frames.
        for (text in listOf("", "hé ✓", "x".repeat(LineFraming.FRAME_BYTES * 2 + 5))) {
            val frames = LineFraming.encode(text)
            assertTrue(frames.all { it.size <= LineFraming.FRAME_BYTES })
            val decoder = FrameDecoder()
            val results = frames.map { decoder.push(it) }
            // `last()` would throw on an empty list, so even empty text must encode to at least
            // one frame.
            assertEquals(Message(text), results.last())
            // Every frame before the last reports Partial.
            assertTrue(results.dropLast(1).all { it == Partial })
        }
    }

    @Test fun theDecoderRefusesMalformedTooLargeAndNonUtf8Frames() {
        // Both an empty frame and this two-byte frame are refused as malformed.
        assertEquals(Refused(MALFORMED), FrameDecoder().push(byteArrayOf()))
        assertEquals(Refused(MALFORMED), FrameDecoder().push(byteArrayOf(2, 65)))
        // 0xC3 is a UTF-8 lead byte with no continuation byte after it, so the text is not valid
        // UTF-8.
        assertEquals(Refused(NOT_UTF8), FrameDecoder().push(byteArrayOf(LineFraming.LAST, 0xC3.toByte())))
        val decoder = FrameDecoder()
        val more = ByteArray(LineFraming.FRAME_BYTES).also { it[0] = LineFraming.MORE }
        // Full frames marked MORE are pushed until a result is not Partial. The sequence has no
        // end of its own, so the test relies on the decoder capping the size of a message.
        assertEquals(Refused(TOO_LARGE), generateSequence { decoder.push(more) }.first { it != Partial })
    }

    @Test fun lineControlKnowsOnlyTheLinesOwnMessages() {
        assertEquals(LineControl.Ok, LineControl.of("""{"type":"remote_ok"}"""))
        assertEquals(LineControl.Ping, LineControl.of("""{"type":"remote_ping"}"""))
        assertEquals(LineControl.Pong, LineControl.of("""{"type":"remote_pong"}"""))
        assertEquals(LineControl.Close(4000, "bye"), LineControl.of("""{"type":"remote_close","code":4000,"reason":"bye"}"""))
        // A `remote_close` with no code or reason defaults to 1000 and an empty string.
        assertEquals(LineControl.Close(1000, ""), LineControl.of("""{"type":"remote_close"}"""))
        assertNull(LineControl.of("""{"type":"text_delta","text":"hi"}"""))
        // Input that is not JSON, or a type other than the line's own, gives null rather than
        // throwing.
        assertNull(LineControl.of("not json"))
        val auth = LineControl.remoteAuth("key", listOf("f.v1"))
        // `remoteAuth` builds the key and features message, and `of` recognizes it as Auth.
        assertEquals(LineControl.Auth, LineControl.of(auth))
        assertEquals("key", JSONObject(auth).getString("key"))
        assertEquals("f.v1", JSONObject(auth).getJSONArray("features").getString(0))
    }

    @Test fun remoteDetailsAreValidOnlyWithADeskRoomTicketAndSha256Fingerprint() {
        val good = RemoteDetails("wss://desk.test:8443/base/", "room_1", "t!cket", fp)
        assertTrue(good.isValid())
        // Both the ws scheme and a bare lowercase hex fingerprint are accepted.
        assertTrue(good.copy(desk = "ws://desk.test", fingerprint = fp.replace(":", "").lowercase()).isValid())
        // The path's trailing slash is kept and not doubled: "/base/" plus "room/room_1".
        assertEquals("wss://desk.test:8443/base/room/room_1", good.deskSocketUrl())
        // Each bad copy changes one field: an https desk, a slash in the room, a space in the
        // ticket, or a fingerprint that is too short.
        for (bad in listOf(good.copy(desk = "https://desk.test"), good.copy(room = "a/b"),
            good.copy(ticket = "two words"), good.copy(fingerprint = "AB:CD"))) assertFalse(bad.toString(), bad.isValid())

        val remote = JSONObject().put("desk", good.desk).put("room", good.room).put("ticket", good.ticket)
        // `from` gives null when the fingerprint is missing or there is no `remote` object.
        assertNull(RemoteDetails.from(JSONObject().put("remote", remote)))
        assertEquals(good, RemoteDetails.from(JSONObject().put("remote", remote.put("fingerprint", fp))))
        assertNull(RemoteDetails.from(JSONObject().put("type", "remote_state")))
    }
}
