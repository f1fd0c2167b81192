package com.gardaza.app.modules

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * The per-module, per-site keys the glasses hold on a module's behalf, sealed by a [Sealer].
 *
 * One file per module under `module-keys/`. A module may hold keys for at most five
 * sites. A removed module's keys are swept with it.
 */
class ModuleKeys(
    context: Context,
    private val modules: ModuleStore,
    private val sealer: Sealer = KeystoreSealer(),
) {
    private val dir = File(context.filesDir, DIR)

    /** Sites each module came back without a key on. Held in memory only. */
    private val turned = HashMap<String, MutableSet<String>>()

    interface Sealer {
        /** The text sealed by [seal], or null if it cannot be opened. */
        fun open(sealed: String): String?

        /** Opaque, storable text that can be opened again, or null on failure. */
        fun seal(plain: String): String?
    }

    // --- asking -----------------------------------------------------------------------

    enum class Asked { NEW, KNOWN, FULL }

    /**
     * Record that [moduleId] asked for a key for [site]. [Asked.FULL] when the module
     * already holds its limit of sites; [Asked.KNOWN] when this site was already asked,
     * the record could not be written, or the module or site is not one the glasses know.
     */
    @Synchronized
    fun asked(moduleId: String, site: String): Asked {
        val current = read(moduleId)
        val existing = current[site]
        // A held key that no longer opens falls through and is overwritten with an empty record,
        // so the module gets NEW and is asked again. Its name already counts, so FULL never
        // applies to it.
        if (existing != null && (existing.isEmpty() || sealer.open(existing) != null)) {
            return Asked.KNOWN
        }
        // Full counts every site name, held or not.
        if (existing == null && current.size >= MAX_KEY_SITES) return Asked.FULL
        if (modules.has(moduleId) && isSite(site)) {
            // The record is the name with an empty key, so the module is not asked again.
            return if (writeHeld(moduleId, current + (site to ""))) Asked.NEW else Asked.KNOWN
        }
        return Asked.KNOWN
    }

    // --- keeping ----------------------------------------------------------------------

    /**
     * Hold [key] for [site] on module [moduleId]'s behalf. The site is accepted only if
     * that module asked for it.
     *
     * @return the reason [key] was refused, or null on success.
     */
    fun keep(moduleId: String, site: String, key: String): String? {
        synchronized(this) {
            val current = read(moduleId)
            // An asked site is one the module holds a record for.
            if (!modules.has(moduleId) || !current.containsKey(site)) return NOT_ASKED
            if (!isKey(key)) return NOT_A_KEY
            val sealed = sealer.seal(key) ?: return COULDNT_LOCK
            if (!writeHeld(moduleId, current + (site to sealed))) {
                // A module that is still known reports a failed write, not a missing request.
                return if (modules.has(moduleId)) COULDNT_LOCK else NOT_ASKED
            }
            // A kept key ends any earlier turn-down for that site.
            turned[moduleId]?.remove(site)
        }
        return null
    }

    /** The kept key, or null. */
    @Synchronized
    fun key(moduleId: String, site: String): String? = read(moduleId)[site]?.takeIf { it.isNotEmpty() }?.let(sealer::open)

    /** Every key held for one module. */
    @Synchronized
    fun kept(moduleId: String): List<String> = read(moduleId).values.mapNotNull { it.takeIf { s -> s.isNotEmpty() }?.let(sealer::open) }

    /**
     * Remember that [moduleId] came back without a key for [site]. Returns false when
     * that was already remembered.
     */
    @Synchronized
    fun turnedDown(moduleId: String, site: String): Boolean =
        turned.getOrPut(moduleId) { LinkedHashSet() }.add(site)

    /**
     * [site] just worked for [moduleId]: drops it from the turned-down sites, returning
     * whether it was there.
     */
    fun worked(moduleId: String, site: String): Boolean =
        synchronized(this) {
            val deferred = turned[moduleId] ?: return false
            val was = deferred.remove(site)
            // Empty sets are removed so turned does not keep an entry for every module ever seen.
            if (deferred.isEmpty()) turned.remove(moduleId)
            was
        }

    /** The sites each live module came back keyless on that now hold a key. */
    @Synchronized
    fun refused(): Map<String, List<String>> =
        turned.keys
            .filter { modules.has(it) }
            .sorted()
            .associateWith { id ->
                val sites = sites(id)
                (turned[id] ?: emptySet()).filter { sites[it] == true }.sorted()
            }
            .filterValues { it.isNotEmpty() }

    // --- the host's view --------------------------------------------------------------

    /** Which sites a module has a record for, and whether a key is held for each. */
    @Synchronized
    fun sites(moduleId: String): Map<String, Boolean> = read(moduleId).mapValues { it.value.isNotEmpty() && sealer.open(it.value) != null }

    /** The sites of each known module, at most 100 modules, modules with none left out. */
    @Synchronized
    fun state(): Map<String, Map<String, Boolean>> =
        dir.listFiles().orEmpty()
            .map { it.name.removeSuffix(".json") }
            .filter { ModuleStore.HOST_SAFE_ID.matches(it) && modules.has(it) }
            .sorted()
            .take(100)
            .associateWith(::sites)
            .filterValues { it.isNotEmpty() }

    /** Forget one key. Returns whether one was held and the change was written. */
    fun forget(moduleId: String, site: String): Boolean =
        synchronized(this) {
            val current = read(moduleId)
            // Only a held key counts, so a bare record returns false without writing. The key is
            // not opened first.
            if (current[site].isNullOrEmpty()) return@synchronized false
            turned[moduleId]?.remove(site)
            // The name is kept, so the module is not asked again.
            return@synchronized writeHeld(moduleId, current + (site to ""))
        }

    /** Forget every key a module held, and its turned-down sites. */
    @Synchronized
    fun forgetModule(moduleId: String) {
        turned.remove(moduleId)
        // Turned-down sites are dropped even for an id that cannot name a file.
        if (!ModuleStore.HOST_SAFE_ID.matches(moduleId)) return
        fileOf(dir, moduleId).delete()
        File(dir, ".$moduleId.incoming").delete()
    }

    // --- housekeeping -----------------------------------------------------------------

    /** Forget keys for modules that are gone, and any write that never completed. */
    @Synchronized
    fun sweep() {
        dir.listFiles().orEmpty().forEach { file ->
            val id = file.name.removeSuffix(".json")
            // Anything that is not the .json file of a known module goes, including leftover
            // .incoming files. A directory is removed only if it is empty.
            val kept = file.isFile && file.name.endsWith(".json") && ModuleStore.HOST_SAFE_ID.matches(id) && modules.has(id)
            if (!kept) file.delete()
        }
    }

    // --- the file ---------------------------------------------------------------------

    /** Never a throw: a torn or alien file reads as no keys held. */
    private fun read(moduleId: String): Map<String, String> {
        // An id that fails HOST_SAFE_ID never becomes part of a file path.
        if (!ModuleStore.HOST_SAFE_ID.matches(moduleId)) return emptyMap()
        val file = fileOf(dir, moduleId)
        if (!file.isFile) return emptyMap()
        return try {
            val o = JSONObject(file.readText())
            // At most MAX_KEY_SITES entries survive, in the order keys() yields them. Non-string
            // values and names isSite rejects are dropped, so a file with seven valid sites reads
            // as five.
            o.keys().asSequence().filter { isSite(it) && o.opt(it) is String }.take(MAX_KEY_SITES)
                .associateWith { o.getString(it) }
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    /**
     * [write], then delete the file again if the module is no longer known, reporting
     * that as not kept.
     */
    private fun writeHeld(moduleId: String, sites: Map<String, String>): Boolean {
        // A module removed after the caller's has() check would leave keys behind, so the file
        // just written is deleted and the write reports false.
        if (!write(moduleId, sites)) return false
        if (modules.has(moduleId)) return true
        fileOf(dir, moduleId).delete()
        return false
    }

    private fun write(moduleId: String, sites: Map<String, String>): Boolean =
        try {
            // A failed mkdirs is not checked here. The writeText below then throws, and the write
            // reports false.
            if (!dir.isDirectory) dir.mkdirs()
            val o = JSONObject()
            sites.forEach { (site, key) -> o.put(site, key) }
            // Written aside, then renamed into place.
            val tmp = File(dir, ".$moduleId.incoming")
            tmp.writeText(o.toString())
            // renameTo's result is the write's result. A failed rename leaves the previous file as
            // it was and the .incoming file behind, which sweep or forgetModule removes.
            tmp.renameTo(fileOf(dir, moduleId))
        } catch (_: Throwable) {
            false
        }

    companion object {
        const val DIR = "module-keys"

        /** A module may hold at most this many keys, one per site. */
        const val MAX_KEY_SITES = 5

        /**
         * A key, as far as the glasses will take it: printable ASCII without space, `"`
         * or `\`, 8 to 2048 characters.
         */
        private val KEY = Regex("^[\\x21\\x23-\\x5B\\x5D-\\x7E]{8,2048}$")

        fun isKey(s: String?): Boolean = s != null && KEY.matches(s)

        /** A site the glasses will hold a key for. */
        fun isSite(site: String) = site.length <= 80 && ModuleStore.isSiteName(site)

        // The reasons [keep] gives for a key it could not keep.
        const val NOT_ASKED = "That module hasn't asked for a key for that site."
        const val NOT_A_KEY = "That doesn't look like a key."
        const val COULDNT_LOCK = "Your glasses couldn't lock the key away. Try again."

        const val LINE_NOT_LOCKED =
            "Your glasses take a key only over their locked line. Plug them into your Mac once."

        internal fun fileOf(dir: File, moduleId: String) = File(dir, "$moduleId.json")
    }
}
