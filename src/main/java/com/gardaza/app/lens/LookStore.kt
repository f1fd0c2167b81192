package com.gardaza.app.lens

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * The one trust boundary for a Look that arrived from elsewhere. Received
 * files land under `filesDir/looks/<id>/`. The `id` is used as a path segment,
 * so ingress refuses any id outside [ID], any file outside [FILES] and any
 * file over its size limit before a single byte is written. `parts.message.rows`
 * is clamped to 6..14 when it is read.
 */
@Suppress("TooManyFunctions")
class LookStore(private val context: Context) {

    private val received = File(context.filesDir, "looks")

    /**
     * Validate and install a received Look. `false` means rejected, and NOTHING
     * is written. `files` maps file name to text content.
     */
    fun save(id: String, files: Map<String, String>): Boolean {
        // An empty map would install a Look with no files, so it is refused.
        if (!ID.matches(id) || files.isEmpty()) return false
        // Only names from the closed set.
        if (files.keys.any { it !in FILES }) return false
        // The limit is on encoded bytes, not characters, so multi-byte text reaches it with fewer
        // characters.
        if (files.any { (name, body) -> body.toByteArray().size > maxBytes(name) }) return false
        val target = File(received, id)
        // Stage beside the target and rename in: a torn write must not be left
        // where a later request would read it.
        val staging = File(received, ".$id.incoming")
        // Removes staging left by an earlier failed save, so its files cannot ride into this
        // install.
        staging.deleteRecursively()
        if (!staging.mkdirs()) return false
        for ((name, body) in files) File(staging, name).writeText(body)
        // Clears the old install first, so a replaced Look keeps none of its earlier files, such
        // as a look.js the new set leaves out.
        target.deleteRecursively()
        return staging.renameTo(target)
    }

    /** The installed copy of one file, or null if we don't have that Look. */
    fun receivedFile(id: String, name: String): File? {
        if (!ID.matches(id) || name !in FILES) return null
        return File(File(received, id), name).takeIf { it.isFile }
    }

    /** `look.json` for this Look, from the received set, else the shipped one. */
    fun lookJson(id: String): String? {
        if (!ID.matches(id)) return null
        // A received copy wins over the shipped asset with the same id.
        return receivedFile(id, "look.json")?.readText()
            ?: runCatching {
                context.assets.open("lens/looks/$id/look.json")
                    .bufferedReader().use { it.readText() }
            }.getOrNull()
    }

    /**
     * Does this Look draw a board? Read off the look's own JSON:
     * `layout: "design"` walked for a visible `kind: "projects"` item.
     */
    fun drawsBoard(id: String): Boolean = hasBoard(lookJson(id))

    /**
     * The board's `view`, read off the look's own JSON: `true` when the
     * board shows cards.
     */
    fun boardCards(id: String): Boolean = boardCards(lookJson(id))

    /**
     * `parts.message.rows` for this Look, read off its own JSON.
     *
     * [messageRows] clamps it to 6..14, so a hostile `rows: 999999` cannot lay
     * the screen out against itself.
     */
    fun messageRows(id: String): Int = messageRows(lookJson(id))

    /**
     * The approval placement of this Look, off its own `look.json`. `null`
     * means the Look gives none.
     */
    fun approvalPlace(id: String): ApprovalPlace? =
        lookJson(id)?.let { approvalPlace(it) }

    /**
     * The picker rows: shipped Looks are listed in `index.json` and received
     * Looks show up by what actually landed under filesDir, so a torn install
     * never appears as an option. Names are read off each `look.json`. A read
     * failure degrades to the id: a broken picker is worse than an ugly row.
     */
    fun all(): List<Look> {
        val builtIn = shippedIds().map { id ->
            val json = runCatching {
                context.assets.open("lens/looks/$id/look.json")
                    .bufferedReader().use { it.readText() }
            }.getOrNull()
            Look(id, nameOf(json, id))
        }
        // listFiles() gives null when nothing has been received yet, so no directory exists.
        val dirs = received.listFiles().orEmpty()
        val fromWire = dirs
            .filter { it.isDirectory && ID.matches(it.name) }
            .sortedBy { it.name }
            .map { dir ->
                val json = File(dir, "look.json").takeIf { it.isFile }?.readText()
                // A directory without look.json still gets a row, shown by its id.
                Look(dir.name, nameOf(json, dir.name))
            }
        val shownIds = fromWire.map { it.id }.toSet()
        // A received Look replaces the shipped row with the same id.
        return builtIn.filterNot { it.id in shownIds } + fromWire
    }

    /**
     * Any read or parse failure lists no shipped Looks at all, and entries that fail ID are
     * dropped.
     */
    private fun shippedIds(): List<String> = runCatching {
        context.assets.open("lens/looks/index.json")
            .bufferedReader().use { it.readText() }
            .let { JSONObject(it).getJSONArray("looks") }
            .let { array -> (0 until array.length()).map { array.getString(it) } }
            .filter { ID.matches(it) }
    }.getOrDefault(emptyList())

    /** A picker row: the directory id that is the contract, and the name we show. */
    data class Look(val id: String, val name: String)

    companion object {
        /** The id becomes a directory name: one lowercase segment, nothing else. */
        val ID = Regex("^[a-z0-9-]{1,40}$")

        /** The whole closed set of files a received Look may touch. */
        val FILES = setOf("look.json", "look.css", "look.js")

        /** The size limit for `look.css` and `look.js`. */
        const val MAX_BYTES = 256 * 1024

        /** The size limit for `look.json`. */
        const val MAX_JSON_BYTES = 2 * 1024 * 1024

        // Only called with names already checked against FILES; any name other than look.json gets
        // the smaller limit.
        fun maxBytes(name: String): Int =
            if (name == "look.json") MAX_JSON_BYTES else MAX_BYTES

        /** The conversation's default row count. */
        const val MESSAGE_ROWS = 10
        // Both ends follow MESSAGE_ROWS: 10 gives 6..14, and the doc comments that spell out 6..14
        // must change with it.
        private val MESSAGE_ROWS_RANGE = MESSAGE_ROWS - 4..MESSAGE_ROWS + 4

        /**
         * Does this Look draw a board? The one true shape: `layout: "design"`
         * and a visible `kind: "projects"` item in `design.items`.
         *
         * Total on purpose: any read or parse failure answers "no board".
         */
        fun hasBoard(json: String?): Boolean = runCatching {
            val look = JSONObject(json.orEmpty())
            // runCatching is inline, so this return leaves hasBoard itself, not just the lambda.
            if (look.optString("layout") != "design") return false
            val design = look.optJSONObject("design") ?: return false
            val items = design.optJSONArray("items") ?: return false
            (0 until items.length()).any { i ->
                val item = items.optJSONObject(i)
                // An item without a hidden key counts as visible.
                item != null && item.optString("kind") == "projects" && !item.optBoolean("hidden", false)
            }
        }.getOrDefault(false)

        /**
         * The board's `view`, read off the look's own JSON: `true` only for
         * `cards`, `false` for anything else or on any failure.
         */
        fun boardCards(json: String?): Boolean = runCatching {
            val look = JSONObject(json.orEmpty())
            if (look.optString("layout") != "design") return false
            cardsOf(look.optJSONObject("design"))
        }.getOrDefault(false)

        fun cardsOf(design: JSONObject?): Boolean {
            val items = design?.optJSONArray("items") ?: return false
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                if (item.optString("kind") != "projects" || item.optBoolean("hidden", false)) continue
                // Only the first visible projects item decides the view; later ones are never
                // read.
                return item.optString("view") == "cards"
            }
            return false
        }

        /**
         * `parts.message.rows`, read off the look's own JSON and clamped to
         * 6..14. Anything unreadable answers [MESSAGE_ROWS].
         */
        fun messageRows(json: String?): Int = runCatching {
            val look = JSONObject(json.orEmpty())
            if (look.optString("layout") != "design") return MESSAGE_ROWS
            rowsOf(look.optJSONObject("design"))
        }.getOrDefault(MESSAGE_ROWS)

        /**
         * The approval placement, off the look's own JSON, read by
         * [ApprovalPlace]. `null` when the Look is not a design layout or
         * cannot be read.
         */
        fun approvalPlace(json: String?): ApprovalPlace? = runCatching {
            val look = JSONObject(json.orEmpty())
            if (look.optString("layout") != "design") return null
            ApprovalPlace.of(look.optJSONObject("design"))
        }.getOrNull()

        fun rowsOf(design: JSONObject?): Int {
            val message = design?.optJSONObject("parts")?.optJSONObject("message")
            // Numbers and numeric strings are accepted; any other type, or a missing key, takes
            // the default.
            val raw = when (val v = message?.opt("rows")) {
                is Number -> v.toDouble()
                is String -> v.toDoubleOrNull()
                else -> null
            }
            // Math.round would turn NaN into 0, which clamps to 6, and infinity into
            // Long.MAX_VALUE, so both take the default instead.
            if (raw == null || raw.isNaN() || raw.isInfinite()) return MESSAGE_ROWS
            // Rounds then clamps to 6..14: rows 12.6 gives 13, "7" gives 7, 999999 gives 14, and 2
            // gives 6.
            return Math.round(raw).toInt().coerceIn(MESSAGE_ROWS_RANGE)
        }

        /**
         * The name a picker row shows. Whatever `look.json` claims — blank,
         * hostile, a multi-megabyte string — the row stays one bounded line,
         * and a read failure (MISSING file included) degrades to the id.
         */
        internal fun nameOf(json: String?, fallback: String): String =
            runCatching { JSONObject(json.orEmpty()).optString("name") }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.take(40)
                ?: fallback
    }
}
