/*
 * Runs a module's web requests through a fixed gate and returns each outcome as an Answer. ask
 * checks, in order, the method, the address, the headers, the body size and where the key marker
 * sits. It then checks that the module is held, the per-module rate windows, whether the module is
 * on the lens, the site count and the ability grant. Only then does it put the module's key in
 * place, ask sign for sends and keyed reads, call fetch, record how the key fared and strip every
 * key from the returned text. The companion holds the pure helpers and the OkHttp client, whose
 * PublicDns drops non-public addresses and which follows no redirects. askedAt and sentAt are
 * per-module sliding windows, touched only inside take under a lock on each map.
 */
package com.gardaza.app.modules

import android.os.SystemClock
import java.io.IOException
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.Proxy
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The internet, for a module that has asked for it and been allowed it.
 */
class ModuleWeb(
    private val modules: ModuleStore,
    private val abilities: ModuleAbilities,
    private val fetch: (Request, Boolean) -> Answer = { request, keyed ->
        fetchWith(SHARED, request, keyed)
    },
    private val now: () -> Long = SystemClock::elapsedRealtime,
    // Where each module's website keys live, if anywhere.
    private val keys: ModuleKeys? = null,
    // Called when what the keys screen shows has changed.
    private val keysChanged: () -> Unit = {},
    // Whether the module is on the lens right now.
    private val onLens: (String) -> Boolean = { false },
    // Asks to go ahead with a sending or a keyed read: null to go on, or why not.
    private val sign: (String, String) -> String? = { _, _ -> SEND_ONLY_ON_LENS },
    // Whether the Mac can pass a key on to the glasses.
    private val macForKeys: () -> MacForKeys = { MacForKeys.TAKES_KEYS },
    // Told when a keyed read waits for the module to be on the lens.
    private val keyWaited: (String) -> Unit = { },
) {
    // Holds each module's ask times in the last minute, read from now. Every ask lands here, and a
    // send also lands in sentAt, so a send counts against both limits.
    private val askedAt = HashMap<String, ArrayDeque<Long>>()
    private val sentAt = HashMap<String, ArrayDeque<Long>>()

    /** Whether the Mac can hand a key to the glasses, or why not. */
    enum class MacForKeys { TAKES_KEYS, NONE, NOT_LOCKED, TOO_OLD }

    // Holds one outcome: ok with text on success, or a reason on failure. say and quiet only shape
    // how json renders the failure.
    data class Answer(
        val ok: Boolean,
        val text: String = "",
        val reason: String = "",
        val quiet: Boolean = false,
        // The reason is said out loud.
        val say: Boolean = false,
        // A short line to show along with what is said.
        val brief: String = "",
    ) {
        /**
         * A success carries only text. A failure carries reason plus at most one of say (with
         * brief when non-empty) or quiet, and say wins when both are set. For example,
         * said(reason) renders say true and brief WAITING_FOR_KEY, but no quiet.
         */
        fun json(): String {
            val o = if (ok) {
                JSONObject().put("", true).put("text", text)
            } else {
                val o = JSONObject().put("", false).put("reason", reason)
                if (say) {
                    o.put("say", true)
                    if (brief.isNotEmpty()) o.put("brief", brief)
                } else if (quiet) o.put("quiet", true)
                o
            }
            return o.toString()
        }
    }

    /**
     * Fetch a public https page for this module.
     */
    fun get(moduleId: String, target: String?): Answer = ask(moduleId, target, null, null, null)

    /**
     * Send to, or fetch from, a public https page, as this module and no other.
     *
     * A stand-in (`seelikey` and 32 hex) in the address or one header's value is
     * replaced with the module's key for that host before the request leaves.
     */
    fun ask(
        moduleId: String,
        target: String?,
        method: String?,
        headersJson: String?,
        body: String?,
        stand: String? = null,
    ): Answer {
        // A null method or exactly "GET" is a read, and any other string is a send that must be in
        // SENDS. For example, "get" in lower case is not "GET", so it counts as a send, is not in
        // SENDS, and is refused with NOT_A_METHOD.
        val sends = method != null && method != "GET"
        if (sends && method !in SENDS) return refused(NOT_A_METHOD)
        if (!sends && body != null) return refused(GET_SENDS_NOTHING)
        val notAnAddress = if (sends) SEND_NOT_AN_ADDRESS else NOT_AN_ADDRESS
        // stand only becomes the marker when it fully matches STAND_IN. Otherwise no replacement
        // happens anywhere and such text is sent exactly as written.
        val marker = stand?.takeIf { STAND_IN.matches(it) }
        // These shape checks come before the module and rate checks, so a malformed call uses up
        // none of the module's per-minute allowance.
        val asked = keyedAddress(target, marker) ?: return refused(notAnAddress)
        val headers = headersOf(headersJson) ?: return refused(BAD_HEADERS)
        if (body != null && body.length > MOST_SENT_CHARS) return refused(TOO_MUCH_TO_SEND)
        // Counts the marker in the address and in every header value combined. For example, one
        // copy in the address and one in an Authorization value gives 2, which is refused with
        // KEY_ONE_PLACE.
        val stood = marker?.let {
            timesIn(target ?: "", it) + headers.sumOf { (_, value) -> timesIn(value, it) }
        } ?: 0
        if (marker != null) {
            if (stood > 1) return refused(KEY_ONE_PLACE)
            // The body is never rewritten by request, so a marker there would go out as written;
            // it is refused instead.
            if (body != null && body.contains(marker)) return refused(KEY_ONE_PLACE)
        }
        // A call is keyed only with exactly one marker occurrence. With zero occurrences a valid
        // stand still gives a plain, unkeyed request.
        val keyed = stood == 1
        if (!modules.has(moduleId)) return refused(NOT_HELD)
        // The ask slot is taken before the send slot. A send refused with TOO_MANY_SENDS has still
        // used one of its ASKS_A_MINUTE slots.
        if (!take(askedAt, moduleId, ASKS_A_MINUTE)) return refused(TOO_MANY)
        if (sends) {
            if (!take(sentAt, moduleId, SENDS_A_MINUTE)) return refused(TOO_MANY_SENDS)
        }
        // The lens checks come after the rate windows, so an off-lens send or keyed read still
        // spends its slots.
        if (sends && !onLens(moduleId)) return refused(SEND_ONLY_ON_LENS)
        // A keyed read made off the lens gets a quiet refusal and triggers the keyWaited notice;
        // it is not treated as a hard error.
        if (keyed && !onLens(moduleId)) return waitsForLens(moduleId)
        val host = asked.host
        val key = if (keyed) {
            // With no key store, or no key for this module and host, needed picks the message and
            // records the request.
            val moduleKeys = keys ?: return needed(moduleId, host)
            moduleKeys.key(moduleId, host) ?: return needed(moduleId, host)
        } else null
        // A site sent to and a site read are separate abilities.
        val site = (if (sends) ModuleStore.SEND else ModuleStore.WEB) + host
        val has = modules.answers(moduleId)
        val kind = if (sends) ModuleStore.SEND else ModuleStore.WEB
        // The site limit applies only to a site this module does not already have. An
        // already-allowed site still passes when the module is at MAX_SITES.
        if (site !in has && ModuleStore.sitesAllowed(has, kind) >= ModuleStore.MAX_SITES) {
            return refused(TOO_MANY_SITES)
        }
        // check returns null to allow, or else a reason. phrase describes what is being asked:
        // sending or reading, with or without the key.
        val granted = abilities.check(moduleId, site, phrase(sends, host, key != null))
        if (granted != null) return refused(granted)
        val bearer = key != null && marker != null && isWebhook(target!!, marker, host)
        val read = if (key != null && marker != null) {
            // A rebuilt address that lands on another host, a port other than 443, or carries user
            // info is refused as not an address.
            realAddress(target!!, marker, key, host, bearer) ?: return refused(notAnAddress)
        } else asked
        val outgoing = try {
            // OkHttp rejects header values with disallowed characters by throwing
            // IllegalArgumentException. That can happen here after the key has been put in a
            // header value.
            request(read, method ?: "GET", headers, body, marker, key)
        } catch (e: IllegalArgumentException) {
            return refused(BAD_HEADERS)
        }
        // A sending, or a read with a key, has to be let go ahead first.
        if (sends || key != null) {
            // sign runs only once the request is fully built, just before it goes out. If sign
            // throws, that counts as a halt with SEND_ONLY_ON_LENS. For a keyed read, any halt
            // becomes the quiet lens wait, whatever the reason.
            val halted = runCatching {
                sign(moduleId, if (sends) sending(host) else usingKey(host))
            }.getOrDefault(SEND_ONLY_ON_LENS)
            if (halted != null) {
                return if (sends) refused(halted) else waitsForLens(moduleId)
            }
        }
        // A fetch that throws becomes a no-answer refusal. For a send, the reason warns that the
        // data may still have arrived.
        var got = runCatching { fetch(outgoing, key != null) }.getOrElse {
            refused(if (sends) SEND_NO_ANSWER else NO_ANSWER)
        }
        // A webhook that is gone is a key that no longer works.
        if (bearer && WEBHOOK_GONE.any { got.reason == siteSaid(it) }) got = turnedDown(host)
        // This runs for every keyed fetch, success or failure, so the key store learns the outcome
        // before any early return.
        if (key != null) noted(moduleId, host, got)
        if (!got.ok) return got
        // No key this module holds is handed back to it.
        val kept = runCatching { keys?.kept(moduleId) }.getOrNull()
        val secrets = (kept ?: emptyList()) + listOfNotNull(key)
        return if (secrets.isNotEmpty()) got.copy(text = withoutKeys(got.text, secrets)) else got
    }

    // The message depends on macForKeys, and a throwing macForKeys counts as TAKES_KEYS. The ask
    // is then registered with the key store. FULL gives a plain refusal that is not spoken. Only
    // NEW calls keysChanged, and any failure from keysChanged is swallowed.
    private fun needed(moduleId: String, host: String): Answer {
        val reason = when (runCatching { macForKeys() }
            .getOrDefault(MacForKeys.TAKES_KEYS)) {
            MacForKeys.TAKES_KEYS -> needsKey(host)
            MacForKeys.NONE -> needsKeyNoMac(host)
            MacForKeys.NOT_LOCKED -> needsKeyLock(host)
            MacForKeys.TOO_OLD -> needsKeyOldMac(host)
        }
        val moduleKeys = keys ?: return said(reason)
        return when (moduleKeys.asked(moduleId, host)) {
            ModuleKeys.Asked.FULL -> refused(TOO_MANY_KEYS)
            ModuleKeys.Asked.NEW -> {
                runCatching { keysChanged() }
                said(reason)
            }
            ModuleKeys.Asked.KNOWN -> said(reason)
        }
    }

    /**
     * Tells the keys whether a key worked or was turned down.
     */
    private fun noted(moduleId: String, host: String, answer: Answer) {
        // worked and turnedDown return whether anything new was recorded, and only then is
        // keysChanged called. A failure counts as a refused key only when its reason is exactly
        // keyRefused(host), which comes from turnedDown.
        val moduleKeys = keys ?: return
        val novel = runCatching {
            when {
                answer.ok -> moduleKeys.worked(moduleId, host)
                answer.reason == keyRefused(host) -> moduleKeys.turnedDown(moduleId, host)
                else -> false
            }
        }.getOrDefault(false)
        if (novel) runCatching { keysChanged() }
    }

    fun forget(moduleId: String) {
        // Only the ability grants are cleared. The rate windows and stored keys for the module
        // stay as they are.
        abilities.forget(moduleId)
    }

    /**
     * No more than `most` of them in the last minute.
     */
    private fun take(times: HashMap<String, ArrayDeque<Long>>, moduleId: String, most: Int): Boolean {
        // Works as a sliding window. Stamps 60000 ms old or older are dropped, then the call is
        // refused if most stamps remain. A refused call adds no stamp, so it does not push back
        // the moment a slot frees up. For example, with most 10 and ten stamps in the last minute,
        // the call returns false.
        synchronized(times) {
            val at = now()
            val recent = times.getOrPut(moduleId) { ArrayDeque() }
            while (recent.isNotEmpty() && at - recent.first() >= MINUTE) recent.removeFirst()
            if (recent.size >= most) return false
            recent.addLast(at)
            return true
        }
    }

    private fun refused(reason: String) = Answer(false, reason = reason)

    private fun quietly(reason: String) = Answer(false, reason = reason, quiet = true)

    // The brief is always WAITING_FOR_KEY, so use this only for answers about a missing key.
    private fun said(reason: String) = Answer(false, reason = reason, say = true, brief = WAITING_FOR_KEY)

    private fun waitsForLens(moduleId: String): Answer {
        runCatching { keyWaited(moduleId) }
        // The quiet flag means the caller gets a refusal it should not say out loud.
        return quietly(KEY_ONLY_ON_LENS)
    }

    companion object {
        private const val MINUTE = 60_000L

        const val AGENT = "SeeLI-module/1.0"
        const val ASKS_A_MINUTE = 30
        const val BAD_HEADERS = "kit.get and kit.send take up to 12 plain headers."
        /**
         * Caps the whole call. client also caps connect at 5 s and read at 10 s within this.
         */
        const val CALL_MS = 15_000L
        const val GET_SENDS_NOTHING = "kit.get sends nothing. To send, use kit.send."
        private const val KEPT_IN_ADDRESS = ":@/"
        const val KEY_ONE_PLACE = "kit.key goes in one place only: the address, or one header's value. Never in what is sent."
        const val KEY_ONLY_ON_LENS = "A module uses your key only while it's on the lens."
        // The shortest part of a key that is taken out on its own.
        const val KEY_PART_CHARS = 16
        const val KEY_TURNED_DOWN = "The key was turned down."
        private const val MOST_ADDRESS_CHARS = 2_000
        /**
         * Sets the largest answer body in bytes, 512 KiB. fetchWith checks it before decoding any
         * text.
         */
        const val MOST_BYTES = 512 * 1024
        const val MOST_HEADERS = 12
        const val MOST_HEADER_CHARS = 1_000
        const val MOST_HOST_CHARS = 80
        const val MOST_SENT_CHARS = 16_000
        const val NOT_AN_ADDRESS = "kit.get takes the https address of a public website."
        const val NOT_A_METHOD = "kit.send sends with \"POST\", \"PUT\", \"PATCH\" or \"DELETE\"."
        const val NOT_HELD = "This module isn't on the glasses."
        const val NO_ANSWER = "The site didn't answer. Check the glasses' internet and try again."
        const val PLAIN_TEXT = "text/plain; charset=utf-8"
        const val SENDS_A_MINUTE = 10
        const val SEND_NOT_AN_ADDRESS = "kit.send takes the https address of a public website."
        const val SEND_NO_ANSWER = "The site didn't answer. What was sent may still have arrived: check before sending it again."
        const val SEND_ONLY_ON_LENS = "A module can send only while it's on the lens."
        const val SEND_SIGN_MS = 2_000L
        const val SENT_ELSEWHERE = "The site sent the module somewhere else, and SeeLI doesn't follow that."
        // What is written where a key was.
        const val TAKEN_OUT = "{key}"
        const val TOO_BIG = "The site's answer was too big for a module."
        const val TOO_MANY = "That's a lot of asking at once. Try again in a minute."
        const val TOO_MANY_KEYS = "This module already asks for as many keys as a module may."
        const val TOO_MANY_SENDS = "This module is sending too often. Try again in a minute."
        const val TOO_MANY_SITES = "This module already uses as many websites as a module may."
        const val TOO_MUCH_TO_SEND = "That's too much to send at once: 16,000 characters at most."
        const val WAITING_FOR_KEY = "Waiting for your key."

        /** A stand-in for a key: `seelikey` and 32 hex. */
        val STAND_IN = Regex("^seelikey[0-9a-f]{32}$")
        val SENDS = setOf("POST", "PUT", "PATCH", "DELETE")

        // What a webhook answers once it is gone.
        private val WEBHOOK_GONE: Set<Int> = setOf(404, 410)

        // Names that only reach machines nearby.
        private val LOCAL_ONLY = listOf(
            "local", "localhost", "internal", "", "home", "home.arpa", "intranet", "corp", "private",
        )
        /**
         * A host made only of digits and dots, such as a dotted IPv4 literal, is refused as an
         * address.
         */
        private val NUMBERED = Regex("^[0-9.]+$")
        private val HEADER_NAME = Regex("")
        // Headers a module may not set.
        private val KEPT_HEADERS = setOf(
            "host", "cookie", "cookie2", "content-length", "transfer-encoding",
            "connection", "keep-alive", "upgrade", "", "trailer", "expect",
            "origin", "referer", "user-agent", "accept-encoding", "via", "forwarded",
        )
        private val KEPT_HEADER_FAMILIES = listOf("proxy-", "sec-", "x-forwarded-")

        /** The charsets read as named; anything else is read as UTF-8. */
        private val READ_AS_NAMED = Regex(
            "^(us-ascii|iso-8859-[0-9]{1,2}|windows-125[0-8])$", RegexOption.IGNORE_CASE,
        )
        private val HEX = Regex("")

        /**
         * One client is shared by every default fetch and built on first use. fetchWith derives
         * single-attempt clients from it when needed.
         */
        private val SHARED by lazy { client() }

        fun needsKey(host: String) =
            "This module needs your key for $host. Add it in SeeLI on your Mac: click SeeLI in the menu bar, then Module keys."

        fun needsKeyNoMac(host: String) =
            "This module needs your key for $host. Add it in SeeLI on your Mac, with your glasses connected to it."

        fun needsKeyLock(host: String) =
            "This module needs your key for $host. Your glasses take a key only over their locked line: plug them into your Mac once, then add it in SeeLI on your Mac."

        fun needsKeyOldMac(host: String) =
            "This module needs your key for $host. Update SeeLI on your Mac first: it's too old to pass a key on."

        fun keyRefused(host: String) =
            "$host turned your key down. Paste the right key in SeeLI on your Mac: click SeeLI in the menu bar, then Module keys."

        fun turnedDown(host: String) =
            Answer(false, reason = keyRefused(host), say = true, brief = KEY_TURNED_DOWN)

        fun sending(host: String) = "Sending to $host"
        fun usingKey(host: String) = "Using your key at $host"
        fun notFound(host: String) = "SeeLI couldn't find $host on the internet."
        fun siteSaid(code: Int) = "The site said $code."

        fun phrase(send: Boolean, host: String, withKey: Boolean): String = when {
            send && withKey -> "send to $host with your key, and change things there"
            send -> "send to $host, and change things there"
            withKey -> "use $host with your key"
            else -> "use $host"
        }

        /**
         * The https address of a public website on port 443, with no user or password in it.
         */
        fun webAddress(target: String?): HttpUrl? {
            // The length check runs on the raw text, before trimming.
            if (target == null || target.length > MOST_ADDRESS_CHARS) return null
            val url = target.trim().toHttpUrlOrNull() ?: return null
            // An explicit port other than 443 is refused. A URL with no port reads as 443 because
            // that is the https default.
            if (!url.isHttps || url.port != 443 || url.username.isNotEmpty() || url.password.isNotEmpty()) return null
            val host = url.host
            if (host.length > MOST_HOST_CHARS || !ModuleStore.isSiteName(host)) return null
            // Also refuses hosts with no dot and any host containing a colon, such as an IPv6
            // literal.
            if ('.' !in host || ':' in host || NUMBERED.matches(host)) return null
            // Matches both the name itself and any subdomain of it.
            if (LOCAL_ONLY.any { host == it || host.endsWith(".$it") }) return null
            return url
        }

        /**
         * As [webAddress], but a stand-in in the address has to come after the host.
         */
        internal fun keyedAddress(target: String?, mark: String?): HttpUrl? {
            if (target == null || target.length > MOST_ADDRESS_CHARS) return null
            val trimmed = target.trim()
            val at = if (mark == null) -1 else trimmed.indexOf(mark)
            if (at >= 0) {
                if (!trimmed.startsWith("https://", ignoreCase = true)) return null
                val end = trimmed.indexOfAny(charArrayOf(), 8)
                if (end < 0 || at < end) return null
            }
            return webAddress(trimmed)
        }

        /**
         * Counts non-overlapping occurrences. For example, "abab" with "ab" gives 2. The mark here
         * always matches STAND_IN, so it is never empty.
         */
        private fun timesIn(text: String, mark: String): Int {
            var at = text.indexOf(mark)
            var count = 0
            while (at >= 0) {
                at = text.indexOf(mark, at + mark.length)
                count++
            }
            return count
        }

        /** The address with the key in place of the stand-in, on the same host. */
        private fun realAddress(target: String, mark: String, key: String, host: String, webhook: Boolean): HttpUrl? {
            // Outside the webhook form, each marker copy becomes the key percent-encoded in upper
            // case, keeping ':', '@' and '/'. For example, "a/b c" becomes "a/b%20c".
            val real = (if (webhook) "https://$host/$key"
                else target.trim().replace(mark, inAddress(key, true))).toHttpUrlOrNull() ?: return null
            // The host must equal the one already checked, so the key cannot move the request to
            // another site.
            return real.takeIf {
                it.isHttps && it.port == 443 && it.host == host && it.username.isEmpty() && it.password.isEmpty()
            }
        }

        /** The stand-in is the whole path: the key is a webhook's path. */
        private fun isWebhook(target: String, mark: String, host: String): Boolean {
            // Requires an exact length match, so the marker must be the entire path with nothing
            // after it. The scheme and host prefix is compared without regard to case.
            val trimmed = target.trim()
            val start = "https://$host/"
            return trimmed.length == start.length + mark.length &&
                trimmed.startsWith(start, ignoreCase = true) && trimmed.endsWith(mark)
        }

        private fun inAddress(key: String, upper: Boolean): String =
            percentEncoded(key, upper, KEPT_IN_ADDRESS)

        /**
         * Percent-encodes everything but the RFC 3986 unreserved characters and [alsoKept].
         */
        internal fun percentEncoded(text: String, upper: Boolean, alsoKept: String = ""): String {
            // Works on UTF-8 bytes, so a character outside ASCII becomes one escape per byte. For
            // example, "é" becomes "%C3%A9" in upper case. alsoKept only applies to ASCII bytes.
            val out = StringBuilder()
            for (b in text.toByteArray(Charsets.UTF_8)) {
                val c = b.toInt() and 0xFF
                val kept = c in 'A'.code..'Z'.code || c in 'a'.code..'z'.code ||
                    c in '0'.code..'9'.code || c == '-'.code || c == '.'.code ||
                    c == '_'.code || c == '~'.code || (c < 0x80 && alsoKept.indexOf(c.toChar()) >= 0)
                if (kept) out.append(c.toChar())
                else {
                    val upperHex = "0123456789ABCDEF"
                    val lowerHex = "0123456789abcdef"
                    out.append('%')
                    // The high nibble comes from the masked byte and the low nibble from the raw
                    // byte masked with 15, so both are in 0..15.
                    out.append(if (upper) upperHex[c shr 4] else lowerHex[c shr 4])
                    out.append(if (upper) upperHex[b.toInt() and 15] else lowerHex[b.toInt() and 15])
                }
            }
            return out.toString()
        }

        /**
         * Takes every way of writing each key out of the text, longest first, and puts
         * [TAKEN_OUT] in its place.
         */
        internal fun withoutKeys(text: String, keys: Collection<String>): String {
            // Removes each key the way a site might echo it back: raw, fully percent-encoded in
            // both cases, address-encoded in both cases, as a parsed path, and with JSON's escaped
            // slashes.
            var out = text
            // The key whole, and for a key with a slash in it, each long part of it too.
            val words = keys.flatMap { key ->
                listOf(key) + key.split(*charArrayOf())
                    .filter { '/' in key && it.length >= KEY_PART_CHARS }
            }
            val forms = words.flatMap {
                val written = listOf(
                    it,
                    percentEncoded(it, true), percentEncoded(it, false),
                    inAddress(it, true), inAddress(it, false),
                ) + inWebhook(it)
                // JSON may write a slash as "\/".
                written + written.filter { form -> '/' in form }.map { form -> form.replace("/", "\\/") }
            }
            // Longest first, so a shorter form inside a longer one cannot break the longer one
            // before it is replaced. Empty forms are dropped, and duplicates are replaced once.
            for (bit in forms.filter { it.isNotEmpty() }.distinct().sortedByDescending { it.length })
                out = out.replace(bit, TAKEN_OUT)
            return out
        }

        /** The key as it is written once it is an address's path. */
        private fun inWebhook(key: String): List<String> {
            // Lets OkHttp canonicalise the key as a path and query, which is how the webhook
            // address sends it. If parsing leaves the result shorter than the key, part of the key
            // was not kept, and no forms are returned.
            val url = "https://site.example/$key".toHttpUrlOrNull() ?: return emptyList()
            val path = url.encodedPath.removePrefix("/")
            val query = url.encodedQuery?.let { "?$it" } ?: ""
            val written = path + query
            if (written.length < key.length) return emptyList()
            // Returns the canonical text plus its HEX-replaced variants in upper and lower case.
            return listOf(
                written,
                HEX.replace(written) { it.value.uppercase() },
                HEX.replace(written) { it.value.lowercase() },
            )
        }

        /**
         * The headers a module asked for, as a JSON object of plain names and values;
         * an empty list for none, and null if any of them may not be sent.
         */
        private fun headersOf(json: String?): List<Pair<String, String>>? {
            // No headers JSON means no headers, which is not an error.
            if (json == null) return emptyList()
            val parsed = runCatching {
                val tokener = JSONTokener(json)
                // Only one JSON value is allowed, and anything after it makes the whole thing
                // null. A value that is not an object is refused.
                val value = tokener.nextValue()
                (if (tokener.nextClean() != '\u0000') null else value) as? JSONObject
            }.getOrNull() ?: return null
            if (parsed.length() > MOST_HEADERS) return null
            // Two spellings of one header are refused.
            val names = parsed.keys().asSequence().toList()
            // Names are compared case-insensitively, so "Accept" and "accept" together are
            // refused.
            if (names.map { it.lowercase() }.toSet().size != names.size) return null
            return names.map { name ->
                val value = parsed.opt(name) as? String ?: return null
                val folded = name.lowercase()
                if (!HEADER_NAME.matches(name) || folded in KEPT_HEADERS) return null
                if (KEPT_HEADER_FAMILIES.any { folded.startsWith(it) }) return null
                if (value.isEmpty() || value.length > MOST_HEADER_CHARS) return null
                // A value must be printable ASCII only, so no control characters and no characters
                // above tilde.
                if (value.any { it.code < 0x20 || it.code >= 0x7F }) return null
                name to value
            }
        }

        private fun request(
            url: HttpUrl, method: String, headers: List<Pair<String, String>>,
            body: String?, mark: String?, key: String?,
        ): Request {
            // Puts the key only into header values. The address already carries it from
            // realAddress, and the body never contains the marker.
            val real = { value: String -> if (mark != null && key != null) value.replace(mark, key) else value }
            val built = Request.Builder().url(url)
            for ((name, value) in headers) built.header(name, real(value))
            built.header("User-Agent", AGENT)
            if (headers.none { it.first.equals("Accept", ignoreCase = true) })
                built.header("Accept", "*/*")
            if (method == "GET") return built.get().build()
            // A body-less DELETE goes out with no body. Any other body-less send goes out with an
            // empty one.
            val bytes = body?.toByteArray(Charsets.UTF_8)?.toRequestBody()
                ?: if (method == "DELETE") null else ByteArray(0).toRequestBody()
            // The text/plain default applies only when there is a body and the module set no
            // Content-Type.
            if (bytes != null &&
                headers.none { it.first.equals("Content-Type", ignoreCase = true) })
                built.header("Content-Type", PLAIN_TEXT)
            return built.method(method, bytes).build()
        }

        /**
         * Whether an address is on the public internet. An IPv6 address carrying an
         * IPv4 one is judged by the IPv4 one.
         */
        fun isPublic(address: InetAddress): Boolean {
            // Java's flags cover the broad local ranges first. The explicit checks below add
            // ranges those flags miss.
            if (address.isAnyLocalAddress || address.isLoopbackAddress ||
                address.isLinkLocalAddress || address.isSiteLocalAddress ||
                address.isMulticastAddress
            ) return false

            // Masks each byte to 0..255 so the range comparisons work on unsigned values.
            val octets = address.address.map { it.toInt() and 0xFF }
            if (address is Inet4Address) {
                return when {
                    octets[0] == 0 -> false                                          // 0.0.0.0/8
                    octets[0] == 10 -> false                                         // 10/8
                    octets[0] == 127 -> false                                        // 127/8
                    octets[0] == 100 && octets[1] in 64..127 -> false                // 100.64/10 shared
                    octets[0] == 169 && octets[1] == 254 -> false                    // 169.254/16 link
                    octets[0] == 172 && octets[1] in 16..31 -> false                 // 172.16/12
                    octets[0] == 192 && octets[1] == 0 && octets[2] == 0 -> false    // 192.0.0/24
                    octets[0] == 192 && octets[1] == 168 -> false                    // 192.168/16
                    octets[0] == 198 && octets[1] in 18..19 -> false                 // 198.18/15 bench
                    // Covers 224 and above: multicast, 240/4 and the broadcast address.
                    octets[0] >= 224 -> false                                        // multicast and reserved
                    else -> true
                }
            }

            if (address is Inet6Address) {
                fun embeddedIpv4(at: Int): Boolean {
                    // Takes four bytes at the given offset and judges them with the IPv4 rules
                    // through recursion.
                    val ipv4 = InetAddress.getByAddress(octets.subList(at, at + 4).map { it.toByte() }.toByteArray())
                    return isPublic(ipv4)
                }
                val mapped = octets.take(10).all { it == 0 } && octets[10] == 255 && octets[11] == 255  // ::ffff:0:0/96
                val compatible = octets.take(12).all { it == 0 } && octets.any { it != 0 } &&
                    !(octets.take(15).all { it == 0 } && octets[15] == 1)
                val nat64 = octets[0] == 0x00 && octets[1] == 0x64 && octets[2] == 0xFF &&
                    octets[3] == 0x9B && octets.subList(4, 12).all { it == 0 }       // 64:ff9b::/96
                val nat64Local = octets[0] == 0x00 && octets[1] == 0x64 && octets[2] == 0xFF &&
                    octets[3] == 0x9B && octets[4] == 0x00 && octets[5] == 0x01      // 64:ff9b:1::/48
                val sixToFour = octets[0] == 0x20 && octets[1] == 0x02               // 2002::/16
                // The local NAT64 range is refused before the well-known prefix is examined.
                if (nat64Local) return false
                if (mapped || nat64 || compatible) return embeddedIpv4(12)
                // 6to4 carries its IPv4 address in bytes 2 to 5.
                if (sixToFour) return embeddedIpv4(2)
                if (octets[0] and 0xFE == 0xFC) return false                         // fc00::/7
                if (octets[0] == 0xFE && octets[1] and 0xC0 == 0x80) return false    // fe80::/10
                if (octets[0] == 0xFF) return false                                  // ff00::/8
                return octets.any { it != 0 }   // `::` is not something a host has
            }

            // Any other InetAddress kind counts as not public.
            return false
        }

        /** A client that reaches only public addresses and follows no redirects. */
        fun client(
            dns: Dns = PublicDns(),
            callMs: Long = CALL_MS,
        ): OkHttpClient = OkHttpClient.Builder()
            .dns(dns)
            .proxy(Proxy.NO_PROXY)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(min(callMs, 5_000L), TimeUnit.MILLISECONDS)
            .readTimeout(min(callMs, 10_000L), TimeUnit.MILLISECONDS)
            .callTimeout(callMs, TimeUnit.MILLISECONDS)
            .build()

        /**
         * A plain unkeyed GET with the same fixed headers that request adds.
         */
        fun fetchWith(client: OkHttpClient, url: HttpUrl): Answer = fetchWith(
            client, Request.Builder().url(url).get()
                .header("User-Agent", AGENT).header("Accept", "*/*").build(), keyed = false,
        )

        fun fetchWith(client: OkHttpClient, request: Request, keyed: Boolean): Answer {
            // Anything but a plain read goes out once only.
            val callClient = if (request.method == "GET" && !keyed) client else client.newBuilder()
                .retryOnConnectionFailure(false)
                .addNetworkInterceptor(OneAttempt())
                .build()
            try {
                callClient.newCall(request).execute().use { response ->
                    if (response.isRedirect) return Answer(false, reason = SENT_ELSEWHERE)
                    // A 401 or 403 means a refused key only when a key was sent. For an unkeyed
                    // call it is an ordinary siteSaid failure.
                    if (keyed && (response.code == 401 || response.code == 403))
                        return turnedDown(request.url.host)
                    if (!response.isSuccessful) return Answer(false, reason = siteSaid(response.code))
                    // No body means success with empty text.
                    val body = response.body ?: return Answer(true)
                    val source = body.source()
                    // request returns true only when more than MOST_BYTES are available. A body of
                    // exactly 524288 bytes returns false, is fully buffered, and is read.
                    if (source.request(MOST_BYTES + 1L))
                        return Answer(false, reason = TOO_BIG)
                    return Answer(true, text = source.buffer.readString(charsetOf(body.contentType())))
                }
            } catch (e: UnknownHostException) {
                return Answer(false, reason = notFound(request.url.host))
            } catch (e: IOException) {
                // The message depends only on the method. A keyed GET still gets the plain read
                // message.
                return Answer(false, reason = if (request.method == "GET") NO_ANSWER else SEND_NO_ANSWER)
            }
        }

        private fun charsetOf(type: MediaType?): Charset {
            // Only the listed charset names are honoured. Any other name, or one forName rejects,
            // falls back to UTF-8.
            val named = type?.parameter("charset")?.takeIf { READ_AS_NAMED.matches(it) }
            return named?.let { runCatching { Charset.forName(it) }.getOrNull() }
                ?: Charsets.UTF_8
        }
    }

    /** One attempt, and `Retry-After` dropped. */
    private class OneAttempt : Interceptor {
        /**
         * The count lives on the instance, so a second pass through this interceptor in the same
         * call throws. Retry-After is removed from the response before anything else sees it.
         */
        private val tried = AtomicInteger()
        override fun intercept(chain: Interceptor.Chain): Response {
            if (tried.incrementAndGet() > 1) throw IOException("one attempt only")
            return chain.proceed(chain.request()).newBuilder().removeHeader("Retry-After").build()
        }
    }

    /** Looks names up, and keeps only the public addresses. */
    class PublicDns(private val upstream: Dns = Dns.SYSTEM) : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Exceptions from upstream pass through unchanged. Only an empty public list is turned
            // into UnknownHostException.
            val routable = upstream.lookup(hostname).filter { isPublic(it) }
            if (routable.isEmpty()) {
                throw UnknownHostException("$hostname has no public address")
            }
            return routable
        }
    }
}
