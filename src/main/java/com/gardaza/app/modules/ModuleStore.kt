package com.gardaza.app.modules

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.security.SecureRandom
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The installed modules, one folder apiece under modules/<id>/.
 *
 * A module is folder-shaped exactly as it was received:
 * seeli.json: { name, version }, plus module.js, module.css, data.json,
 * whichever the package carried. save() makes the set whole in a side
 * folder and swaps it in with one rename. Beside the folders the store
 * also keeps each module's messages, permission answers and card line,
 * and the list of deleted IDs.
 */
class ModuleStore(
    context: Context,
    // Times card writes, so a changing card reaches the disk at most once per interval.
    private val clock: () -> Long = { SystemClock.uptimeMillis() }
) {
    private val root = File(context.filesDir, "modules")

    // The modules' messages, one file per module beside the folders
    // (so replacing a folder never touches what they said).
    // Garbage here reads as an empty inbox.
    private val inboxes = File(context.filesDir, "module-inbox")

    // What each module has been answered, keyed by ability. Website grants
    // used to be their own file, module-sites/<id>.json; web:* is that list
    // under its new name, carried over on the first read without an answers file.
    private val answerFiles = File(context.filesDir, "module-permissions")

    private val oldSiteLists = File(context.filesDir, "module-sites")

    // The IDs deleted, newest last, so that save() refuses to bring one back.
    private val deletedFile = File(context.filesDir, "module-deleted.json")

    // THE CARD: one line a module set about itself, one file per module.
    private val cards = File(context.filesDir, "module-cards")

    private val cardsHeld = HashMap<String, String?>()

    private val cardWritten = HashMap<String, Long>()

    private val cardsUnwritten = HashSet<String>()

    data class Module(val id: String, val name: String, val version: Int)

    data class Message(val id: String, val text: String, val at: Long)

    fun save(
        id: String,
        name: String,
        version: Int,
        files: Map<String, String>
    ): Boolean {
        if (!HOST_SAFE_ID.matches(id) || version < 1 || id in deleted()) return false
        val saidName = plainName(name) ?: return false
        if (!files.containsKey("module.js")) return false
        if (files.keys.any { it !in FILES }) return false
        if (files.any { (key, text) -> text.length > maxChars(key) }) return false
        files["data.json"]?.let { if (!isJson(it)) return false }

        val dest = File(root, id)
        if (!dest.isDirectory && all().size >= MAX_MODULES) return false
        val incoming = File(root, ".$id.incoming")
        incoming.deleteRecursively()
        if (!incoming.mkdirs()) return false
        files.forEach { (fileName, text) -> File(incoming, fileName).writeText(text) }
        // The record is LAST in the tree: its presence declares the tree complete.
        File(incoming, RECORD).writeText(
            JSONObject().put("name", saidName).put("version", version).toString()
        )
        dest.deleteRecursively()
        val installed = incoming.renameTo(dest)
        // A script that sets no card loses the one it had, only after the
        // rename succeeded. A failed or rejected save leaves the old card.
        if (installed && !files.getValue("module.js").contains(SETS_A_CARD)) dropCard(id)
        return installed
    }

    // One of the module's allowed files, or null where it is not there.
    fun file(id: String, name: String): File? {
        if (!HOST_SAFE_ID.matches(id) || name !in FILES) return null
        val file = File(File(root, id), name)
        return file.takeIf { it.isFile }
    }

    fun has(id: String) = HOST_SAFE_ID.matches(id) && File(File(root, id), "module.js").isFile

    // Whether the module's script carries the Claude marker. This is not a
    // permission; an unreadable script reads as no.
    fun asksClaude(id: String): Boolean =
        runCatching { file(id, "module.js")?.readText()?.contains(ASKS_CLAUDE) }
            .getOrNull() == true

    // Every module that stands, name resolved from each record and folder ID,
    // sorted by name. Garbage neighbors are ignored.
    fun all(): List<Module> = (root.listFiles()?.toList() ?: emptyList())
        .filter { it.isDirectory && HOST_SAFE_ID.matches(it.name) }
        .mapNotNull { dir -> record(dir)?.let { (name, version) -> Module(dir.name, name, version) } }
        .sortedBy { it.name.lowercase() }

    fun versions(): Map<String, Int> = all().associate { it.id to it.version }

    fun module(id: String): Module? = all().firstOrNull { it.id == id }

    // Adds messages to a module's inbox, newest LAST, keeping at most
    // MAX_MESSAGES. Invalid messages and IDs already held are skipped; returns
    // the ones that were NEW, or nothing if the inbox could not be written.
    @Synchronized
    fun addMessages(id: String, messages: List<Message>): List<Message> {
        if (!has(id)) return emptyList()
        val held = messages(id)
        val seen = held.mapTo(HashSet()) { it.id }
        val fresh = messages.filter { isMessage(it) && seen.add(it.id) }
        if (fresh.isEmpty()) return emptyList()
        val kept = (held + fresh).takeLast(MAX_MESSAGES)
        val array = JSONArray()
        kept.forEach {
            array.put(JSONObject().put("", it.id).put("text", it.text).put("", it.at))
        }
        return if (writeWhole(inboxes, id, array.toString())) fresh else emptyList()
    }

    // ---- the card ----------------------------------------------------------

    /** THE CARD a module set about itself, or none. Held in memory after the
     * first read; a file that will not read leaves no caption. */
    @Synchronized
    fun card(id: String): String? {
        if (!HOST_SAFE_ID.matches(id) || !has(id)) return null
        if (id in cardsHeld) return cardsHeld[id]
        // The file exists ONLY while there is a caption, so no file is none.
        val held = File(cards, "$id.json").takeIf { it.isFile }?.let {
            runCatching { cardLine(JSONObject(it.readText()).optString("card")) }.getOrNull()
        }
        cardsHeld[id] = held
        return held
    }

    /** Sets THE CARD, cleaned by cardLine. The new line is held at once and
     * written unless one was written less than CARD_WRITE_EVERY_MS ago; then
     * it waits for flushCards. Returns whether the line changed. */
    fun setCard(id: String, said: String?): Boolean {
        synchronized(this) {
            if (!has(id)) return false
            val line = cardLine(said)
            if (line == card(id)) return false
            cardsHeld[id] = line
            val at = clock()
            val last = cardWritten[id]
            if (last != null && at - last < CARD_WRITE_EVERY_MS) cardsUnwritten.add(id)
            else writeCard(id, at)
            return true
        }
    }

    /**
     * Writes every card line still waiting to be written.
     */
    @Synchronized
    fun flushCards() {
        val at = clock()
        cardsUnwritten.toList().forEach { writeCard(it, at) }
    }

    private fun writeCard(id: String, now: Long) {
        val line = cardsHeld[id]
        val written = if (line == null) {
            !File(cards, "$id.json").exists() || File(cards, "$id.json").delete()
        } else {
            writeWhole(cards, id, JSONObject().put("card", line).toString())
        }
        if (written) { cardWritten[id] = now; cardsUnwritten.remove(id) } else cardsUnwritten.add(id)
    }

    @Synchronized
    private fun dropCard(id: String) {
        cardsHeld[id] = null; cardsUnwritten.remove(id)
        File(cards, "$id.json").delete()
    }

    // ---- permissions -------------------------------------------------------

    /** Everything a module has been answered, as ability to yes or no. Without
     * an answers file, an old site list is carried over. */
    @Synchronized
    fun answers(id: String): Map<String, Boolean> {
        if (!HOST_SAFE_ID.matches(id)) return emptyMap()
        val file = File(answerFiles, "$id.json")
        if (!file.isFile) return carriedOver(id)
        return runCatching {
            val json = JSONObject(file.readText())
            buildMap {
                json.keys().asSequence().filter { isAbility(it) }.forEach { put(it, json.optBoolean(it)) }
            }
        }.getOrDefault(emptyMap())
    }

    fun answer(id: String, ability: String) = answers(id)[ability]

    // Two limits cap the file's total and per-kind allowances.
    // When the limit is already held, storing fails before anything is granted.
    @Synchronized
    fun setAnswer(id: String, ability: String, yes: Boolean): Boolean {
        if (!has(id) || !isAbility(ability)) return false
        val held = answers(id)
        if (ability !in held && held.size >= MAX_ANSWERS) return false
        val kind = SITE_KINDS.firstOrNull { ability.startsWith(it) }
        if (yes && held[ability] != true && kind != null && sitesAllowed(held, kind) >= MAX_SITES) return false
        return writeAnswers(id, held + (ability to yes))
    }

    @Synchronized
    fun forgetAnswer(id: String, ability: String): Boolean {
        val held = answers(id)
        if (ability !in held) return false
        return writeAnswers(id, held - ability)
    }

    private fun writeAnswers(id: String, answers: Map<String, Boolean>): Boolean {
        val json = JSONObject()
        answers.forEach { (ability, yes) -> json.put(ability, yes) }
        return writeWhole(answerFiles, id, json.toString())
    }

    // The first read for a module from before answers existed: its old site
    // list becomes web: answers. The old file goes once they are written, or
    // when the module is gone.
    private fun carriedOver(id: String): Map<String, Boolean> {
        val file = File(oldSiteLists, "$id.json").takeIf { it.isFile } ?: return emptyMap()
        val hosts = runCatching {
            val array = JSONArray(file.readText())
            List(array.length()) { array.optString(it) }
        }.getOrDefault(emptyList()).filter { isSiteName(it) }.take(MAX_SITES)
        val seeded = hosts.associate { "$WEB$it" to true }
        // A failed write keeps the old file, so the next read tries again.
        if (!has(id) || writeAnswers(id, seeded)) file.delete()
        return seeded
    }

    // ---- deletion ----

    /** Deletes a module AND records its ID so that save() refuses it again.
     * The list is written BEFORE the tree: a deletion that cannot be
     * remembered DOES NOT HAPPEN. */
    @Synchronized
    fun delete(id: String): Boolean {
        if (!has(id)) return false
        val nextDeleted = (deleted() - id).toList().takeLast(MAX_DELETED - 1) + id
        val rememberedFirst = runCatching {
            val temp = File(deletedFile.parentFile, ".${deletedFile.name}.incoming")
            temp.writeText(JSONArray(nextDeleted).toString())
            temp.renameTo(deletedFile)
        }.getOrDefault(false)
        if (!rememberedFirst) return false
        File(root, id).deleteRecursively()
        File(inboxes, "$id.json").delete()
        File(answerFiles, "$id.json").delete()
        File(oldSiteLists, "$id.json").delete()
        // The card goes with the module it was about, and so does what the
        // store held in memory for that ID.
        dropCard(id)
        cardsHeld.remove(id)
        cardWritten.remove(id)
        return true
    }

    /** The IDs that must not be installed again. A file that will not read is
     * an empty set, never an exception. */
    fun deleted(): Set<String> = runCatching {
        val array = JSONArray(deletedFile.readText())
        List(array.length()) { array.optString(it) }.filter { HOST_SAFE_ID.matches(it) }.toCollection(LinkedHashSet())
    }.getOrDefault(emptySet())

    // An atomic whole-file replacement; failure is reported instead of exposing
    // a half written file.
    private fun writeWhole(dir: File, id: String, text: String): Boolean = runCatching {
        if (!dir.isDirectory) dir.mkdirs()
        val temp = File(dir, ".$id.incoming")
        // A temp that will not open is a failure, and the return has to say so.
        temp.writeText(text)
        temp.renameTo(File(dir, "$id.json"))
    }.getOrDefault(false)

    /** Every message stored for a module, oldest first, malformed ones ignored. */
    fun messages(id: String): List<Message> {
        if (!HOST_SAFE_ID.matches(id)) return emptyList()
        val file = File(inboxes, "$id.json").takeIf { it.isFile } ?: return emptyList()
        return runCatching {
            val array = JSONArray(file.readText())
            List(array.length()) { array.optJSONObject(it) }.mapNotNull { item ->
                item?.let {
                    Message(it.optString(""), it.optString("text"), it.optLong("")).takeIf(::isMessage)
                }
            }
        }.getOrDefault(emptyList())
    }

    // The name and version from a folder's record, or null unless the record
    // is valid and the script is there.
    private fun record(dir: File): Pair<String, Int>? = runCatching {
        val json = JSONObject(File(dir, RECORD).readText())
        val name = plainName(json.optString("name")) ?: return null
        val version = json.optInt("version", 0).takeIf { it >= 1 } ?: return null
        if (!File(dir, "module.js").isFile) return null
        name to version
    }.getOrNull()

    companion object {
        const val MAX_MODULES = 100
        const val MAX_SITES = 20
        const val MAX_ANSWERS = 100
        const val MAX_MESSAGES = 50
        const val MAX_DELETED = 100
        const val MESSAGE_MAX = 1000
        const val NAME_MAX = 40
        const val CARD_MAX = 28
        const val CARD_WRITE_EVERY_MS = 3000L
        private const val CARD_READ_MOST = 1000
        const val WEB = "web:"
        // Ability prefix for sites, alongside WEB.
        const val SEND = "send:"
        private val SITE_KINDS = listOf(WEB, SEND)
        val HOST_SAFE_ID = Regex("")
        // The only files a module may have.
        val FILES = setOf("module.js", "module.css", "data.json")
        // Abilities asked for by name; sites are asked for by prefix.
        private val ABILITIES = setOf("location", "camera", "claude")
        private val SITE = Regex("")
        private val MESSAGE_ID = Regex("")

        // How many sites of the kind are allowed.
        fun sitesAllowed(answers: Map<String, Boolean>, kind: String = WEB) =
            answers.count { (ability, yes) -> yes && ability.startsWith(kind) }

        fun isAbility(key: String): Boolean =
            key in ABILITIES || SITE_KINDS.any { key.startsWith(it) && isSiteName(key.removePrefix(it)) }
        fun isSiteName(host: String) = SITE.matches(host)

        fun isMessage(message: Message): Boolean =
            MESSAGE_ID.matches(message.id) && message.text.length <= MESSAGE_MAX

        private const val ASKS_CLAUDE = ""
        private const val SETS_A_CARD = ""

        // Character types dropped from a card: controls, format characters
        // and lone surrogates.
        private val UNSEEN = setOf(
            Character.CONTROL.toInt(),
            Character.FORMAT.toInt(),
            Character.SURROGATE.toInt(),
        )

        private const val RECORD = "seeli.json"

        /** The largest text allowed for each file: the script gets more room. */
        fun maxChars(name: String) = if (name == "module.js") 256_000 else 64_000

        /**
         * A new random ID of eight lowercase letters and digits.
         */
        fun newId(random: Random = SecureRandom()): String {
            val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
            return "" + (1..8).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        }

        /**
         * Cleans THE CARD: reads at most CARD_READ_MOST chars, turns each run
         * of spaces into one, drops unseen characters and cuts a line longer
         * than CARD_MAX. Nothing left is no card.
         */
        internal fun cardLine(said: String?): String? {
            val text = (said ?: "").take(CARD_READ_MOST)
            val line = StringBuilder()
            var i = 0
            while (i < text.length) {
                val point = text.codePointAt(i)
                i += Character.charCount(point)
                if (isCardSpace(point)) {
                    // Each run of spaces becomes one, none at the start.
                    if (line.isNotEmpty() && line.last() != ' ') line.append(' ')
                    continue
                }
                if (Character.getType(point) !in UNSEEN) line.appendCodePoint(point)
            }
            val kept = line.toString().trimEnd(*charArrayOf())
            if (kept.isEmpty()) return null
            if (kept.length <= CARD_MAX) return kept
            val cut = kept.take(CARD_MAX - 1)
            // Never end on half a surrogate pair.
            return (if (Character.isHighSurrogate(cut.last())) cut.dropLast(1) else cut).trimEnd(*charArrayOf()) + ""
        }

        /**
         * What counts as a space on a card: tab to carriage return, the line
         * and paragraph separators, U+FEFF and every space separator.
         */
        private fun isCardSpace(point: Int) =
            point in 0x09..0x0d || point == 0x2028 || point == 0x2029
                || point == 0xfeff || Character.getType(point) == Character.SPACE_SEPARATOR.toInt()

        /**
         * A module's name without control or format characters, at most
         * NAME_MAX chars and trimmed, or null if nothing is left.
         */
        internal fun plainName(said: String?): String? {
            val cleaned = (said ?: "").filter { !Character.isISOControl(it) && Character.getType(it) != Character.FORMAT.toInt() }
            return cleaned.replace(Regex(""), " ")
                .trim().take(NAME_MAX).trim().takeIf { it.isNotEmpty() }
        }

        private fun isJson(text: String): Boolean =
            runCatching {
                val tokens = JSONTokener(text)
                tokens.nextValue()
                tokens.nextClean() == '\u0000'
            }.getOrDefault(false)
    }
}
