package com.gardaza.app

import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.gardaza.app.controls.ControlGesture
import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.app.lens.LensFrame
import com.gardaza.app.lens.LensScreen
import com.gardaza.app.lens.LookStore
import com.gardaza.app.lens.ModuleLens
import com.gardaza.app.model.MessageType
import com.gardaza.app.modules.KeystoreSealer
import com.gardaza.app.modules.ModuleAbilities
import com.gardaza.app.modules.ModuleKeys
import com.gardaza.app.modules.ModuleLocation
import com.gardaza.app.modules.ModuleReminders
import com.gardaza.app.modules.ModuleRemote
import com.gardaza.app.modules.ModuleSounds
import com.gardaza.app.modules.ModuleStore
import com.gardaza.app.modules.ModuleVoice
import com.gardaza.app.modules.ModuleWeb
import com.gardaza.app.modules.SystemReminderAlarm
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Modules: the module classes, made once and joined as their parameters say; the SHELF and
 * MODULE_CHAT pages; a module on the lens (the module layer); the Mac's module messages; due
 * reminders as the REMINDER moment. MainActivity hands in the module layer and the voice sign.
 */
internal class MainModules(
    private val app: MainActivity,
    private val showLayer: (View?) -> Unit,
    private val layerShown: (Boolean) -> Unit,
    private val sign: (String?) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val alarm = SystemReminderAlarm(app)
    private val looks = LookStore(app)
    val store = ModuleStore(app)
    val abilities = ModuleAbilities(store, AskWearerRef(app))
    val keys = ModuleKeys(app, store, KeystoreSealer())
    val web = ModuleWeb(
        store, abilities, keys = keys, keysChanged = TellMacKeysRef(app), onLens = ::onLens,
        sign = SignBandRef(app), macForKeys = MacForKeysRef(app), keyWaited = AfreshWhenBackRef(app),
    )
    val sounds = ModuleSounds(app)
    val voice = ModuleVoice(Voice(), onLens = { main.post(it) }, abilities = abilities)
    val location = ModuleLocation(abilities, ::onLens, WantLocationRef(app))
    val reminders = ModuleReminders(File(app.filesDir, "module-reminders.json"), alarm)
    val remote = ModuleRemote(
        send = { id, values -> app.bridge.makesModuleRemote && app.send(tell("module_remote_show", id).put("values", values)) },
        later = { r, ms -> main.postDelayed(r, ms) }, cancel = main::removeCallbacks,
    )
    val lens = ModuleLens(
        app, store, lookJson = { looks.lookJson(app.macLens.look).orEmpty() }, onGone = { main.post(::closeModule) },
        web = web, voice = voice, reminders = reminders, photos = { id, photo -> photos["$id/$photo"] }, location = location,
        onProblem = NoteModuleProblemRef(app), remote = RemoteShowForRef(app),
        onPage = ModuleWindowTookAPageRef(app), onCard = NoteModuleCardRef(app),
    )

    /** Whether the open module is on the lens: its layer shown. */
    @Volatile private var seeing = false
    /** The shelf's chosen card, and the manage row chosen (-1: the shelf itself). */
    private var chosen = 0
    private var managing = -1
    /** The module whose chat page is on screen, its lines, and how far it is scrolled back. */
    var chatId: String? = null
        private set
    private val chats = HashMap<String, MutableList<String>>()
    private var chatBack = 0
    private val afresh = ConcurrentHashMap.newKeySet<String>()
    /** What waits on the Mac, by slot: kit.say and kit.ask. */
    private val replies = ConcurrentHashMap<Int, (ModuleWeb.Answer) -> Unit>()
    private val slots = AtomicInteger()
    private val photos = ConcurrentHashMap<String, ByteArray>()
    private var due = emptyList<ModuleReminders.Reminder>()
    /** The module's kit.listen while talking's moments go on: answered once, with the words or without them. */
    private var heard: ((ModuleWeb.Answer) -> Unit)? = null

    init {
        reminders.onDue = { main.post { remind(it) } }
        reminders.start()
        main.post { remind(reminders.due()) }
        // The hint line is drawn anew whenever the page or the moment changes: what waits on one ending looks again.
        app.eye.gestureHints.doAfterTextChanged { main.post(::lookAgain) }
    }

    fun onLens(id: String): Boolean = seeing && lens.shown == id

    private fun tell(type: String, id: String) = JSONObject().put("type", type).put("moduleId", id)

    // ── The shelf ──

    private fun cards() = store.all().map { it.name to store.card(it.id) } + (NEW to null)

    /** The shelf as a frame for the Mac writes it (LensFrame.build's `modules`). */
    fun shelfFrame(): JSONObject = LensFrame.shelf(cards(), chosen)

    /** The Modes page's Modules row: the shelf of modules, the last card making a new one. */
    fun openShelf() {
        app.page = ControlsCatalog.SHELF
        managing = -1
        showShelf()
    }

    private fun showShelf() {
        val cards = cards()
        chosen = chosen.coerceIn(0, cards.size - 1)
        val module = store.all().getOrNull(chosen)
        if (managing >= 0 && module != null) app.showOverlay("[ ${module.name.uppercase()} ]", MANAGE, managing)
        else {
            val shown = SettingsPage.window(cards.size, chosen)
            app.showOverlay(SHELF, cards.slice(shown).map { (name, card) -> listOfNotNull(name, card).joinToString(" · ") },
                chosen - shown.first)
        }
        app.showHints()
    }

    fun shelfAction(id: String) {
        val all = store.all()
        when (id) {
            "shelfNext", "shelfBefore" -> {
                val step = if (id == "shelfNext") 1 else -1
                if (managing >= 0) managing = (managing + step).mod(MANAGE.size)
                else chosen = (chosen + step).mod(all.size + 1)
            }
            "openModule" -> return when {
                managing == 0 -> { lens.wipe(all[chosen].id, stays = true); openShelf() }
                managing == 1 -> remove(all[chosen].id)
                chosen < all.size -> open(all[chosen].id)
                else -> chat(ModuleStore.newId())
            }
            "manageModule" -> if (chosen < all.size) managing = 0
            "leaveModules" -> return if (managing >= 0) openShelf() else leave()
        }
        showShelf()
    }

    private fun remove(id: String) {
        if (store.delete(id)) {
            keys.forgetModule(id)
            reminders.forgetModule(id)
            lens.wipe(id)
            if (app.bridge.makesModuleDelete) app.send(tell("module_delete", id))
        }
        openShelf()
    }

    private fun leave() {
        lens.close()
        app.settings.backHome()
        remind(emptyList())
    }

    // ── A module on the lens ──

    private fun open(id: String) {
        if (lens.open(id)) see(id) else app.say(NOT_HERE, MessageType.ERROR)
    }

    private fun see(id: String) {
        seeing = true
        app.page = LensScreen.MODULE.id
        showLayer(lens.view)
        layerShown(true)
        if (afresh.remove(id)) lens.reload()
    }

    fun closeModule() {
        seeing = false
        showLayer(null)
        lens.close()
        openShelf()
    }

    /** A gesture the modules take first: a tap on a reminder, and every gesture while a module is on the lens. */
    fun took(gesture: ControlGesture): Boolean {
        if (app.moment == ControlsCatalog.REMINDER) {
            if (gesture != ControlGesture.TAP) return false
            reminders.shown(due.map { it.id })
            due = emptyList()
            app.moment = null
            app.showOverlay(null)
            return true
        }
        if (app.page != LensScreen.MODULE.id) return false
        if (app.moment != null) return app.talk.take(gesture, app.temple).also { if (app.moment == null) sign(null) }
        val id = lens.shown ?: return false
        when (gesture) {
            ControlGesture.DOUBLE_TAP -> closeModule()
            ControlGesture.HOLD -> chat(id)
            ControlGesture.TRIPLE_TAP -> {}
            else -> {
                if (gesture == ControlGesture.TAP) voice.tapGiven(id)
                GESTURES[gesture]?.let(lens::gesture)
            }
        }
        return true
    }

    // ── A module's chat page ──

    private fun chat(id: String) {
        seeing = false
        layerShown(false)
        chatId = id
        chatBack = 0
        app.page = ControlsCatalog.MODULE_CHAT
        showChat()
    }

    private fun showChat() {
        val id = chatId ?: return
        val lines = chats[id].orEmpty().ifEmpty { listOf(FIRST_WORDS) }
        val end = lines.size - chatBack
        app.showOverlay("[ ${(store.module(id)?.name ?: NEW_NAME).uppercase()} ]",
            lines.subList(maxOf(0, end - SettingsPage.ROWS_SHOWN), end))
        app.showHints()
    }

    fun chatAction(action: String) {
        val id = chatId ?: return
        when (action) {
            "scrollUp" -> chatBack = minOf(chatBack + 1, maxOf(0, chats[id].orEmpty().size - SettingsPage.ROWS_SHOWN))
            "scrollDown" -> chatBack = maxOf(0, chatBack - 1)
            "talkTo" -> return talk(id)
            "seeModule" -> return if (lens.shown == id || lens.open(id)) see(id) else note(id, NOT_YET)
            "close" -> { chatId = null; return closeModule() }
        }
        showChat()
    }

    /** Talking to Claude about a module (or a new one): the words go to the Mac, its replies come as module_said. */
    private fun talk(id: String) = app.talk.listen { words ->
        note(id, "> $words")
        app.send(tell("module_say", id).put("text", words))
    }

    private fun note(id: String, line: String) {
        chats.getOrPut(id) { ArrayList() } += line
        if (app.page == ControlsCatalog.MODULE_CHAT && chatId == id) showChat()
    }

    // ── Reminders ──

    /** Due reminders are the REMINDER moment on a page that has it; held back, they show once that moment or page ends. */
    private fun remind(more: List<ModuleReminders.Reminder>) {
        due = (due + more).distinctBy { it.id }
        val home = ControlsCatalog.page(app.page)?.moments.orEmpty()
        if (due.isEmpty() || app.moment != null || ControlsCatalog.REMINDER !in home) return
        app.moment = ControlsCatalog.REMINDER
        app.showOverlay(REMINDER, due.map { "${store.module(it.moduleId)?.name ?: "A module"}: ${it.words}" })
    }

    /** A page or moment ended: held reminders show, and a module's listening that ended without words is answered. */
    private fun lookAgain() {
        remind(emptyList())
        if (app.moment == null && app.eye.micStatus.text.toString() != Talk.WRITING_DOWN)
            heard?.invoke(ModuleVoice.no(Talk.NOTHING_HEARD))
    }

    // ── The Mac's module messages, on OkHttp's threads ──

    fun files(m: JSONObject) {
        val id = m.optString("moduleId")
        val name = m.optString("name")
        val files = m.optJSONObject("files")?.let { f -> f.keys().asSequence().associateWith { f.optString(it) } }.orEmpty()
        val saved = store.save(id, name, m.optInt("version"), files)
        main.post {
            val line = if (saved) "$name is on your glasses now." else "Your glasses couldn't keep the module $name."
            note(id, line)
            app.say(line, if (saved) MessageType.SYSTEM else MessageType.ERROR)
            if (saved && lens.shown == id) lens.reload()
            if (app.page == ControlsCatalog.SHELF) showShelf()
        }
    }

    fun inbox(m: JSONObject) {
        if (!app.bridge.makesModuleMessages) return
        val id = m.optString("moduleId")
        val list = m.optJSONArray("messages") ?: JSONArray()
        val added = store.addMessages(id, (0 until list.length()).mapNotNull(list::optJSONObject)
            .map { ModuleStore.Message(it.optString("id"), it.optString("text"), it.optLong("at")) })
        if (added.isNotEmpty()) main.post { lens.deliver(id, added) }
    }

    fun said(m: JSONObject) {
        main.post { note(m.optString("moduleId"), m.optString("text")) }
    }

    fun pressed(m: JSONObject) {
        val press = ModuleRemote.pressOf(m) ?: return
        main.post {
            if (!remote.pressAllowed()) return@post
            if (!ModuleRemote.holdsAKey(press) { keys.kept(press.moduleId) }) return@post lens.press(press.moduleId, press.json())
            sign(ModuleRemote.KEYS_GO_ON_THE_MAC)
            main.postDelayed({ sign(null) }, ModuleRemote.KEY_SAID_MS)
        }
    }

    /** A key from the Mac for a module's site: kept (or why not), and the Mac answered on its slot. */
    fun key(slot: Int, id: String, site: String, key: String) {
        val why = if (!app.bridge.lineLocked) ModuleKeys.LINE_NOT_LOCKED else keys.keep(id, site, key)
        app.send(JSONObject().put("type", "module_key_kept").put("n", slot).put("ok", why == null).put("reason", why))
        if (why != null) return
        tellMacKeys()
        main.post { if (onLens(id)) lens.reload() else afresh.add(id) }
    }

    fun answered(slot: Int, answer: ModuleWeb.Answer) {
        replies.remove(slot)?.invoke(answer)
    }

    fun fix(lat: Double, lon: Double, accuracy: Double, at: Long) {
        ModuleLocation.Fix.of(lat, lon, accuracy, at)?.let(location::came)
    }

    /** The Mac's module messages are replayed: it hears what the glasses hold and their keys. */
    fun ready() {
        app.send(JSONObject().put("type", "module_versions").put("versions", JSONObject(store.versions()))
            .put("deleted", JSONArray(store.deleted())))
        tellMacKeys()
        main.post { lens.shown?.let(remote::again) }
    }

    // ── What the module classes ask of MainActivity (through the *Ref classes) ──

    fun afreshWhenBack(id: String) {
        afresh.add(id)
    }

    /** Asks the wearer on the approval page, then goes back; blocks (off the main thread) until answered, null unanswered. */
    fun askWearer(question: String, grant: String): Boolean? {
        val answer = CompletableFuture<Boolean?>()
        main.post {
            val back = app.page
            seeing = false
            layerShown(false)
            app.approvals.module(question, listOf(grant, DENY)) { chose -> answer.complete(chose?.let { it == 0 }); backTo(back) }
        }
        return runCatching { answer.get(ModuleVoice.MOST_MS, TimeUnit.MILLISECONDS) }.getOrNull()
    }

    private fun backTo(page: String) = when (page) {
        LensScreen.MODULE.id -> lens.shown?.let(::see) ?: closeModule()
        ControlsCatalog.MODULE_CHAT -> { app.page = page; showChat() }
        ControlsCatalog.SHELF -> openShelf()
        else -> app.settings.backHome()
    }

    fun macForKeys() = when {
        !app.bridge.connected -> ModuleWeb.MacForKeys.NONE
        !app.bridge.lineLocked -> ModuleWeb.MacForKeys.NOT_LOCKED
        !app.bridge.makesModuleKeys -> ModuleWeb.MacForKeys.TOO_OLD
        else -> ModuleWeb.MacForKeys.TAKES_KEYS
    }

    /** Every page load in the module lens ends what the page before had going. */
    fun tookAPage() {
        location.stop()
        remote.forget()
        photos.clear()
    }

    fun card(id: String, line: String?) {
        store.setCard(id, line)
    }

    fun problem(id: String, words: String) {
        if (app.bridge.makesModuleProblem) app.send(tell("module_problem", id).put("text", words))
    }

    fun remoteShow(id: String, values: String?): ModuleWeb.Answer {
        if (app.bridge.connected && !app.bridge.makesModuleRemote) return ModuleVoice.no(ModuleLens.NO_REMOTE, quiet = true)
        val shown = ModuleRemote.valuesOf(values) ?: return ModuleWeb.Answer(false, reason = ModuleRemote.SHOW_WHAT)
        main.post { remote.show(id, shown) }
        return ModuleWeb.Answer(true)
    }

    /** A sending or a keyed read goes ahead after its sign showed for a moment, while the module stays on the lens. */
    fun signBand(id: String, what: String): String? {
        if (!onLens(id)) return ModuleWeb.SEND_ONLY_ON_LENS
        main.post { sign(what) }
        Thread.sleep(ModuleWeb.SEND_SIGN_MS)
        main.post { sign(null) }
        return if (onLens(id)) null else ModuleWeb.SEND_ONLY_ON_LENS
    }

    fun tellMacKeys() {
        app.send(JSONObject().put("type", "module_keys").put("keys", JSONObject(keys.state()))
            .put("refused", JSONObject(keys.refused())))
    }

    fun wantLocation(on: Boolean): String? = when {
        !app.bridge.connected -> ModuleLocation.NO_MAC
        !app.bridge.makesModuleLocation -> ModuleLocation.MAC_TOO_OLD
        app.send(JSONObject().put("type", "module_location").put("on", on)) -> null
        else -> ModuleLocation.NO_MAC
    }

    fun destroy() {
        alarm.cancel()
        lens.destroy()
        sounds.release()
    }

    /** What kit.say, kit.ask, kit.listen, kit.sound and kit.photo do, on the main thread. */
    private inner class Voice : ModuleVoice.Lens {
        override fun say(moduleId: String, words: String, reply: (ModuleWeb.Answer) -> Unit) =
            ask(tell("module_speak", moduleId).put("text", words), app.bridge.makesModuleVoice, reply)

        override fun ask(moduleId: String, question: String, photoId: String?, reply: (ModuleWeb.Answer) -> Unit) {
            val photo = photoId?.let { photos["$moduleId/$it"] ?: return reply(ModuleVoice.no(ModuleVoice.WHICH_PHOTO)) }
            ask(tell("module_ask", moduleId).put("text", question)
                .put("photo", photo?.let { Base64.encodeToString(it, Base64.NO_WRAP) }), app.bridge.makesModuleAsk, reply)
        }

        /**
         * Listens as talking does, hearing at most [ModuleVoice.HEAR_MOST_MS]; the mic sign shows above the module until
         * the words are sent, or the listening ends without them (a mic that won't open, cancelled, dropped, silent or
         * not written down), which is answered too.
         */
        override fun listen(moduleId: String, reply: (ModuleWeb.Answer) -> Unit) {
            // Hearing long enough ends as the wearer's tap does: what was heard is written down.
            val enough = Runnable {
                if (app.moment == ControlsCatalog.LISTENING) app.talk.take(ControlGesture.TAP, app.temple).also { sign(null) }
            }
            val answer: (ModuleWeb.Answer) -> Unit = { heard = null; main.removeCallbacks(enough); sign(null); reply(it) }
            heard = answer
            app.talk.listen { heard?.invoke(ModuleWeb.Answer(true, it)) }
            if (app.moment != ControlsCatalog.LISTENING) return answer(ModuleVoice.no(Talk.NO_MIC))
            sign(MIC)
            main.postDelayed(enough, ModuleVoice.HEAR_MOST_MS)
        }

        override fun sound(moduleId: String, name: String, reply: (ModuleWeb.Answer) -> Unit) =
            reply(if (sounds.play(name)) ModuleWeb.Answer(true) else ModuleVoice.no(NO_SOUND))

        override fun photo(moduleId: String, reply: (ModuleWeb.Answer) -> Unit) {
            app.lifecycleScope.launch {
                reply(runCatching { app.talk.camera.capture() }.map {
                    val id = "p${slots.incrementAndGet()}"
                    photos["$moduleId/$id"] = Base64.decode(it, Base64.DEFAULT)
                    ModuleWeb.Answer(true, id)
                }.getOrElse { ModuleVoice.no(NO_PHOTO) })
            }
        }

        /** Sends [message] under a new slot, if the Mac [makes] it; the Mac's answer on that slot is the reply. */
        private fun ask(message: JSONObject, makes: Boolean, reply: (ModuleWeb.Answer) -> Unit) {
            if (app.bridge.connected && !makes) return reply(ModuleVoice.no(ModuleVoice.NOT_HERE))
            val n = slots.incrementAndGet()
            replies[n] = reply
            if (!app.send(message.put("n", n))) replies.remove(n)?.invoke(ModuleVoice.no(ModuleLocation.NO_MAC))
        }
    }

    companion object {
        const val SHELF = "[ MODULES ]"
        const val REMINDER = "Reminder"
        const val NEW = "Make a new one"
        const val NEW_NAME = "A new module"
        const val FIRST_WORDS = "Tap and tell Claude what the module should do."
        const val NOT_YET = "It isn't on your glasses yet."
        const val NOT_HERE = "That module isn't on your glasses."
        const val DENY = "Don't allow"
        const val MIC = "\u25cf ${Talk.MIC_ON}"
        const val NO_SOUND = "That sound didn't play. Try again."
        const val NO_PHOTO = "SeeLI couldn't take a photo just now."
        val MANAGE = listOf("Start it afresh", "Remove it from the glasses")
        private val GESTURES = mapOf(
            ControlGesture.TAP to "tap", ControlGesture.SLIDE_UP to "up", ControlGesture.SLIDE_DOWN to "down",
            ControlGesture.SLIDE_FORWARD to "forward", ControlGesture.SLIDE_BACK to "back",
        )
    }
}

// The members the *Ref classes hand to the module classes.
internal fun MainActivity.afreshWhenBack(id: String) = modules.afreshWhenBack(id)
internal fun MainActivity.askWearer(question: String, grant: String) = modules.askWearer(question, grant)
internal fun MainActivity.macForKeys() = modules.macForKeys()
internal fun MainActivity.moduleWindowTookAPage() = modules.tookAPage()
internal fun MainActivity.noteModuleCard(id: String, line: String?) = modules.card(id, line)
internal fun MainActivity.noteModuleProblem(id: String, words: String) = modules.problem(id, words)
internal fun MainActivity.remoteShowFor(id: String, values: String?) = modules.remoteShow(id, values)
internal fun MainActivity.signBand(id: String, what: String) = modules.signBand(id, what)
internal fun MainActivity.tellMacKeys() = modules.tellMacKeys()
internal fun MainActivity.wantLocation(on: Boolean) = modules.wantLocation(on)
