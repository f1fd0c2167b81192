package com.gardaza.app.controls

import android.content.SharedPreferences
import com.gardaza.app.toolkit.Temple
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's layout: which [ControlInput] triggers which
 * [ControlsCatalog] action on each page the glasses have.
 *
 * Starts from the catalog's usual layout, lays the kept changes over it,
 * and writes back only what differs from the usual.
 */
class Controls(private val keeper: Keeper) {

    /** Where the layout is kept between runs. */
    interface Keeper {
        fun read(): String?
        fun write(text: String?)
    }

    /** A [Keeper] backed by SharedPreferences. */
    class Prefs(private val prefs: SharedPreferences) : Keeper {
        override fun read(): String? = prefs.getString(KEY, null)
        override fun write(text: String?) {
            // Passing null removes the key instead of storing an empty value. apply() writes in
            // the background.
            prefs.edit().also { if (text == null) it.remove(KEY) else it.putString(KEY, text) }.apply()
        }
    }

    /**
     * When ok is false, the layout was not touched. The words are meant for the user either way.
     */
    data class Answer(val ok: Boolean, val words: String)

    companion object {
        const val KEY = "controls"
        const val ALL = "all"
        const val STALE = "That control changed on your glasses meanwhile. This is how it is now."
        const val UNKNOWN = "Your glasses don't have that control."
    }

    /**
     * The table is keyed by page id, then action id. Pages and actions keep the catalog's order.
     */
    private val table: MutableMap<String, MutableMap<String, List<ControlInput>>> =
        ControlsCatalog.PAGES.associate { it.id to usualOf(it).toMutableMap() }.toMutableMap()

    /** Messages for the pages whose kept layout no longer fits and went back to the usual. */
    val putBack: List<String>

    /**
     * This runs after the table above is filled, because Kotlin runs initializers in source order,
     * so every page starts on the usual before kept changes are laid over it.
     */
    init {
        val raw = keeper.read()
        val putBack = mutableListOf<String>()
        // only a readable version 1 layout is laid over the usual
        val pages = raw?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.takeIf { it.optInt("v") == 1 }
            ?.optJSONObject("pages")
        if (pages != null) {
            for (page in pages.keys().asSequence().toList()) {
                // An unknown page gets no message, and the keep() below drops it from storage.
                val fresh = ControlsCatalog.page(page) ?: continue // a page that left the app entirely
                val laid = laidOver(fresh, pages.opt(page))
                if (laid == null) {
                    putBack += "${fresh.name}: your controls are SeeLI's usual again, because this update changed that page."
                    continue
                }
                table[fresh.id] = laid
            }
        }
        this.putBack = putBack
        // Rewriting drops pages the catalog no longer has and pages that went back to the usual.
        // If nothing differs any more, the key is removed.
        if (raw != null) keep() // rewrite what was read, without what no longer fits
    }

    /** The catalog's usual layout as a fresh, mutable per-page table. */
    private fun usualOf(page: ControlsCatalog.Page): LinkedHashMap<String, List<ControlInput>> =
        LinkedHashMap(page.actions.associate { a ->
            a.id to a.usual.map { id -> ControlInput.byId(id)!! }
        })

    /**
     * A kept page laid onto a FRESH usual, or null if it no longer fits:
     * a locked page with entries, an unknown action or input, an input
     * twice in one action, a non-deliberate input on a deliberate action,
     * or two actions sharing an input. A layout is never half-applied.
     */
    private fun laidOver(page: ControlsCatalog.Page, kept: Any?): LinkedHashMap<String, List<ControlInput>>? {
        val json = kept as? JSONObject ?: return null
        // An empty object on a locked page still fits, since it changes nothing.
        if (page.locked && json.length() > 0) return null
        // A fresh usual is built for each call, and table is only assigned when the whole page
        // fits, so a rejected page never leaves half its entries behind.
        val table = usualOf(page)
        for (action in json.keys().asSequence().toList()) {
            val find = page.action(action) ?: return null
            val ids = json.opt(action) as? JSONArray ?: return null
            // The return inside map leaves laidOver itself, since map is inline, so one unknown or
            // non-string id rejects the whole page.
            val list = (0 until ids.length()).map { ControlInput.byId(ids.opt(it) as? String) ?: return null }
            if (list.toSet().size != list.size) return null // would read as one control twice
            if (find.deliberate && list.any { !it.gesture.deliberate }) return null
            table[action] = list
        }
        // never two claims on one input
        val all = table.values.flatten()
        // This checks the whole page, including actions the kept layout never mentioned. For
        // example, if the kept layout puts A on an input that B still holds from the usual, both
        // claim it and the page goes back to the usual.
        return table.takeIf { all.toSet().size == all.size }
    }

    /** On which inputs does this action currently stand? Empty if the page lives elsewhere. */
    fun inputsOf(page: String, action: String): List<ControlInput> =
        table[page]?.get(action).orEmpty()

    /** What this input does on this page, or null if nothing. */
    fun actionFor(page: String, input: ControlInput): String? =
        table[page]?.entries?.firstOrNull { input in it.value }?.key

    /** What a [temple] tap with this [gesture] does on [page], or null. UNKNOWN tries right before left. */
    fun actionAt(page: String, temple: Temple, gesture: ControlGesture): String? = when (temple) {
        Temple.LEFT -> actionFor(page, ControlInput(ControlTemple.LEFT, gesture))
        Temple.RIGHT -> actionFor(page, ControlInput(ControlTemple.RIGHT, gesture))
        // The inputs are only tried in this order for Temple.UNKNOWN. The right input wins when
        // both temples hold the gesture.
        Temple.UNKNOWN -> actionFor(page, ControlInput(ControlTemple.RIGHT, gesture))
            ?: actionFor(page, ControlInput(ControlTemple.LEFT, gesture))
    }

    /** How many actions stand somewhere other than the usual. */
    val changed: Int get() = ControlsCatalog.PAGES.sumOf { page -> page.actions.count { isChanged(page, it) } }

    /** Does this action stand anywhere but on its usual inputs, compared as sets? */
    private fun isChanged(page: ControlsCatalog.Page, a: ControlsCatalog.Action): Boolean =
        inputsOf(page.id, a.id).map { it.id }.toSet() != a.usual.toSet()

    /** Why a locked action can't be moved: SeeLI's own actions stay where they are. */
    private fun staysPut(a: ControlsCatalog.Action) = "${a.name} is SeeLI's own, and always stays where it is."

    private fun staysOn(a: ControlsCatalog.Action, input: ControlInput) =
        "${a.name} is SeeLI's own, and always stays on ${input.name}."

    /** Is this page exactly as SEELI put it? Unknown pages are, trivially. */
    fun isUsual(page: String): Boolean {
        val p = ControlsCatalog.page(page) ?: return true
        return p.actions.none { isChanged(p, it) }
    }

    /** Move [action] on [page] from input [from] to input [to], swapping with the action that had [to]. */
    fun move(page: String, action: String, from: String, to: String): Answer {
        val p = ControlsCatalog.page(page)
        val a = p?.action(action)
        val fromInput = ControlInput.byId(from)
        val toInput = ControlInput.byId(to)
        if (p == null || a == null || fromInput == null || toInput == null) return Answer(false, UNKNOWN)
        if (p.locked || a.locked) return Answer(false, p.why ?: staysPut(a))
        val row = table.getValue(page)
        val inputs = row.getValue(action)
        // The caller named an input the action no longer has, so the caller is sent STALE rather
        // than a guess.
        if (fromInput !in inputs) return Answer(false, STALE) // the glasses changed under us
        // This succeeds without writing, because nothing changed.
        if (toInput == fromInput) return Answer(true, "Nothing to change: ${a.name} is on ${toInput.name} already.")
        if (a.deliberate && !toInput.gesture.deliberate)
            return Answer(false, "${a.name} needs a double tap, a triple tap or a hold, so it never happens by accident.")
        if (toInput in inputs) return Answer(false, "${a.name} is on ${toInput.name} already.")
        // The input is not on this action (see above), and no input has two claims, so any hit
        // here is a different action.
        val other = actionFor(page, toInput)
        if (other == null) {
            row[action] = inputs.map { if (it == fromInput) toInput else it }
            keep()
            return Answer(true, "Done. ${a.name} is on ${toInput.name} now.")
        }
        // This can't be null while the table holds only this page's catalog actions, which usualOf
        // and laidOver ensure.
        val second = p.action(other)!!
        if (second.locked) return Answer(false, staysOn(second, toInput))
        // This is checked before any write, so a refused swap leaves both actions as they were.
        // Every Answer with ok false returns before the row is touched.
        if (second.deliberate && !fromInput.gesture.deliberate)
            return Answer(false, "${second.name} needs a double tap, a triple tap or a hold, so it can't go on ${fromInput.name}.")
        // Each input is replaced in place, so the order of both lists is kept. For example, [L1,
        // R2] with L1 moved to R3 becomes [R3, R2], and the other action's R3 becomes L1.
        row[action] = inputs.map { if (it == fromInput) toInput else it }
        val theirs = row.getValue(other)
        row[other] = theirs.map { if (it == toInput) fromInput else it }
        keep()
        return Answer(true, "Done. ${a.name} is on ${toInput.name} now, and ${second.name} took its place on ${fromInput.name}.")
    }

    /** Free [input] from [action] on [page]. */
    fun free(page: String, action: String, input: String): Answer {
        val p = ControlsCatalog.page(page)
        val a = p?.action(action)
        val control = ControlInput.byId(input)
        if (p == null || a == null || control == null) return Answer(false, UNKNOWN)
        if (p.locked || a.locked) return Answer(false, p.why ?: staysPut(a))
        val row = table.getValue(page)
        val inputs = row.getValue(action)
        if (control !in inputs) return Answer(false, STALE)
        // This may leave the action with no inputs. That counts as changed and is saved as an
        // empty array, which laidOver accepts.
        row[action] = inputs.filterNot { it == control }
        keep()
        return Answer(true, "Done. ${control.name} does nothing on ${p.name} now.")
    }

    /** Put a control the action did not have before, if no other action on the page holds it. */
    fun put(page: String, action: String, input: String): Answer {
        val p = ControlsCatalog.page(page)
        val a = p?.action(action)
        val control = ControlInput.byId(input)
        if (p == null || a == null || control == null) return Answer(false, UNKNOWN)
        if (p.locked || a.locked) return Answer(false, p.why ?: staysPut(a))
        val row = table.getValue(page)
        val inputs = row.getValue(action)
        if (control in inputs) return Answer(false, "${a.name} is on ${control.name} already.")
        if (a.deliberate && !control.gesture.deliberate) return Answer(
            false,
            "${a.name} needs a double tap, a triple tap or a hold, so it never happens by accident."
        )
        val other = actionFor(page, control)
        // Unlike set, put never takes an input from another action.
        if (other != null) return Answer(
            false,
            "${control.name} is taken on ${p.name}: free it first, or pick a free gesture."
        )
        row[action] = inputs + control // appended: USUAL stays first
        keep()
        return Answer(true, "Done. ${a.name} is on ${control.name} now.")
    }

    /** Give [input] to [action] on [page], taking it from the action that had it. */
    fun set(page: String, action: String, input: String): Answer {
        val p = ControlsCatalog.page(page)
        val a = p?.action(action)
        val control = ControlInput.byId(input)
        if (p == null || a == null || control == null) return Answer(false, UNKNOWN)
        if (p.locked) return Answer(false, p.why ?: "")
        // SEELI's own actions are not for trade
        if (a.locked) return Answer(false, staysPut(a))
        val row = table.getValue(page)
        val inputs = row.getValue(action)
        if (control in inputs) return Answer(true, "Nothing to change: ${control.name} does ${a.name} already.")
        if (a.deliberate && !control.gesture.deliberate) return Answer(
            false,
            "${a.name} needs a double tap, a triple tap or a hold, so it never happens by accident."
        )
        val otherName = actionFor(page, control)
        val other = otherName?.let { p.action(it) }
        if (other?.locked == true) return Answer(false, staysOn(other, control))
        // The input is taken from the other action before being appended here, which keeps one
        // claim per input.
        if (other != null) row[other.id] = row.getValue(other.id).filterNot { it == control }
        row[action] = inputs + control // appended: USUAL stays first
        keep()
        return if (other == null) Answer(true, "Done. ${control.name} does ${a.name} now.")
        else Answer(true, "Done. ${control.name} does ${a.name} now, instead of ${other.name}.")
    }

    /** SEELI's usual, back: one page or everything. */
    fun reset(page: String): Answer {
        if (page == ALL) {
            ControlsCatalog.PAGES.forEach { table[it.id] = usualOf(it) }
            keep()
            return Answer(true, "Done. All your controls are SeeLI's usual again.")
        }
        val p = ControlsCatalog.page(page) ?: return Answer(false, UNKNOWN)
        table[page] = usualOf(p)
        keep()
        return Answer(true, "Done. ${p.name}: SeeLI's usual controls again.")
    }

    /**
     * Write the layout out, but only the actions that stand anywhere but
     * the usual; nothing changed removes the kept layout.
     */
    private fun keep() {
        val saved = JSONObject()
        for (p in ControlsCatalog.PAGES) {
            val changed = p.actions.filter { isChanged(p, it) }
            if (changed.isEmpty()) continue
            saved.put(p.id, JSONObject().also { page ->
                changed.forEach { page.put(it.id, JSONArray(inputsOf(p.id, it.id).map { i -> i.id })) }
            })
        }
        // The saved text has the form {"v":1,"pages":{page:{action:[input ids]}}}. Only a version
        // 1 layout is read back.
        keeper.write(if (saved.length() == 0) null else JSONObject().put("v", 1).put("pages", saved).toString())
    }

    /** How to trigger [action] on [page]: its first gesture, with the temple if only one carries it. */
    fun how(page: String, action: String): String =
        inputsOf(page, action).minByOrNull { it.gesture.ordinal }
            ?.let { best -> best.gesture.how + inputsOf(page, action).filter { it.gesture == best.gesture }.map { it.temple }.toSet().singleOrNull()?.onIt.orEmpty() }
            .orEmpty()

    /** The first gesture, in gesture order, that triggers [action] on [page], or null. */
    fun firstGesture(page: String, action: String): ControlGesture? =
        inputsOf(page, action).minByOrNull { it.gesture.ordinal }?.gesture

    /** The whole layout for the Mac panel, with the catalog's words as they stand. */
    fun forTheMac(on: String?, moment: String?, locked: Boolean): JSONObject = JSONObject()
        .put("v", 1)
        .put("on", on ?: JSONObject.NULL)
        .put("moment", moment ?: JSONObject.NULL)
        .put("locked", locked)
        .put("changed", changed)
        .put("can", JSONArray(listOf("move", "reset", "free", "put", "set")))
        .put("inputs", JSONArray().also { inputs ->
            ControlInput.ALL.forEach { inputs.put(JSONObject().put("id", it.id).put("name", it.name)) }
        })
        .put("moments", JSONArray().also { list ->
            ControlsCatalog.MOMENTS.forEach {
                list.put(
                    JSONObject()
                        .put("id", it.id)
                        .put("name", it.name)
                        .put("says", it.says)
                        .put("why", it.why)
                )
            }
        })
        .put("pages", JSONArray().also { pages ->
            ControlsCatalog.PAGES.forEach { p ->
                pages.put(
                    JSONObject()
                        .put("id", p.id)
                        .put("name", p.name)
                        .put("screens", JSONArray(p.screens))
                        .also { j -> p.why?.let { j.put("why", it) } }
                        .put("actions", JSONArray().also { actions ->
                            p.actions.forEach { a ->
                                actions.put(
                                    JSONObject()
                                        .put("id", a.id)
                                        .put("name", a.name)
                                        .put("inputs", JSONArray(inputsOf(p.id, a.id).map { it.id }))
                                        .put("usual", JSONArray(a.usual))
                                        .also { j -> if (a.deliberate) j.put("only", "deliberate") }
                                        .also { j -> if (a.locked) j.put("locked", true) }
                                )
                            }
                        })
                        .put("moments", JSONArray(p.moments))
                )
            }
        })
}
