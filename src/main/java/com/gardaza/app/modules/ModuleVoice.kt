package com.gardaza.app.modules

import android.os.SystemClock
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque

/**
 * What a module reaches through kit.listen, kit.say, kit.sound, kit.photo
 * and kit.ask.
 *
 * - Listening and photos happen only right after the user taps the module
 *   ([tapGiven]), and once per tap.
 * - Every call is answered within [mostMs] (listening within [LISTEN_WAITS]
 *   times that), and a module can run only one call of each kind at a time.
 * - Speaking and sounds are rate limited ([SAYS_A_MINUTE], [SOUNDS_A_SECOND]).
 * - Every outcome is a [ModuleWeb.Answer]: a failure is a sentence for the
 *   user, never an exception.
 */
class ModuleVoice(
  private val lens: Lens,
  private val onLens: (Runnable) -> Unit,
  private val now: () -> Long = { SystemClock.elapsedRealtime() },
  private val mostMs: Long = MOST_MS,
  private val abilities: Abilities? = null,
) {

  /** What the glance does for a module. */
  interface Lens {
    /** Speaks [words] aloud and replies with the outcome. */
    fun say(moduleId: String, words: String, reply: (ModuleWeb.Answer) -> Unit)

    /** Listens for one phrase and replies with the words heard, or why not. */
    fun listen(moduleId: String, reply: (ModuleWeb.Answer) -> Unit)

    /** Plays the tone named [name], one of [SOUNDS]. */
    fun sound(moduleId: String, name: String, reply: (ModuleWeb.Answer) -> Unit)

    /** Takes one still and replies with its photo id. */
    fun photo(moduleId: String, reply: (ModuleWeb.Answer) -> Unit)

    /** Sends [question] to Claude, with the photo [photoId] when one is given. */
    fun ask(moduleId: String, question: String, photoId: String?, reply: (ModuleWeb.Answer) -> Unit)
  }

  /** The gates a module's use of the camera or Claude is checked against. */
  interface Abilities {
    /** Null when the module may use [ability], otherwise the sentence saying why not. */
    fun check(moduleId: String, ability: String, phrase: String): String?

    /** The camera gate, checked the same way as any other ability. */
    fun checkCamera(moduleId: String): String? = check(moduleId, CAMERA, CAMERA_PHRASE)
  }

  /**
   * When the user last tapped, and for which module. The mark answers one
   * ask; keeping the module open does not renew it.
   */
  private var tappedAt = 0L
  private var tappedFor: String? = null
  private val tap = Any()

  fun tapGiven(moduleId: String) {
    synchronized(tap) {
      tappedFor = moduleId
      tappedAt = now()
    }
  }

  fun forgetTap() = synchronized(tap) { tappedFor = null }

  private val listening = AtomicBoolean(false)
  private val saying = AtomicBoolean(false)
  private val photographing = AtomicBoolean(false)
  private val asking = AtomicBoolean(false)

  private val played = ArrayDeque<Long>()
  private val said = ArrayDeque<Long>()

  private fun tapped(moduleId: String): Boolean = synchronized(tap) {
    // A tap counts only for the module that was tapped and for 1,500 ms after it. A tap at 10_000
    // lets a call at 11_500 through but not one at 11_501.
    val fresh = tappedFor == moduleId && now() - tappedAt <= LISTEN_AFTER_TAP_MS
    // Whatever it answers, the mark is spent: one ask per tap.
    tappedFor = null
    fresh
  }

  /** Hear once, only right after a tap. Blocks until the lens answers. */
  fun listen(moduleId: String): ModuleWeb.Answer {
    // The tap is spent before the busy check, so a call turned away as already listening still
    // uses it up.
    if (!tapped(moduleId)) {
      return no(ONLY_AFTER_TAP)
    }
    if (!listening.compareAndSet(false, true)) return no(ALREADY_LISTENING)
    try {
      // With the defaults this waits 90_000 × 5 = 450_000 ms.
      return asked(mostMs * LISTEN_WAITS) { lens.listen(moduleId, it) }
    } finally {
      listening.set(false)
    }
  }

  fun say(moduleId: String, words: String?): ModuleWeb.Answer {
    // Null and all-blank words both become empty and are refused.
    val words = words?.trim() ?: ""
    if (words.isEmpty() || words.length > SAID_MOST) return no(SAY_WHAT)

    // The rate check comes before the busy check. A call refused as already saying still counts
    // toward the ten a minute.
    if (!within(said, SAYS_A_MINUTE, 60_000)) return no(TOO_MUCH_SAID)
    if (!saying.compareAndSet(false, true)) return no(ALREADY_SAYING)
    try {
      return asked { lens.say(moduleId, words, it) }
    } finally {
      saying.set(false)
    }
  }

  /**
   * Take one still, only right after a tap (same gate as [listen]) and only
   * once the camera gate allows it. Without [abilities] the camera is not
   * available here.
   */
  fun photo(moduleId: String): ModuleWeb.Answer {
    if (!tapped(moduleId)) return no(PHOTO_ONLY_AFTER_TAP)
    if (!photographing.compareAndSet(false, true)) return no(ALREADY_PHOTOGRAPHING)
    try {
      // Null from a present [abilities] means allowed. Without [abilities] every photo is refused
      // with [NOT_HERE].
      val held = abilities?.checkCamera(moduleId) ?: if (abilities == null) NOT_HERE else null
      if (held != null) return no(held)
      return asked { lens.photo(moduleId, it) }
    } finally {
      photographing.set(false)
    }
  }

  /**
   * Ask Claude, optionally with one photo id from kit.photo. The id only has
   * to look like one here; the lens looks it up.
   */
  fun ask(moduleId: String, question: String?, photoId: String?): ModuleWeb.Answer {
    val question = question?.trim() ?: ""
    if (question.isEmpty() || question.length > ASKED_MOST) return no(ASK_WHAT)
    // Only the shape is checked here, e.g. "p42" passes and "p" or "photo1" do not.
    if (photoId != null && !PHOTO_ID.matches(photoId)) return no(WHICH_PHOTO)
    if (!asking.compareAndSet(false, true)) return no(ALREADY_ASKING)
    try {
      val held = abilities?.check(moduleId, CLAUDE, "ask Claude") ?: if (abilities == null) NOT_HERE else null
      if (held != null) return no(held)
      return asked { lens.ask(moduleId, question, photoId, it) }
    } finally {
      asking.set(false)
    }
  }

  /** Play one of [SOUNDS], at most [SOUNDS_A_SECOND] a second. */
  fun sound(moduleId: String, name: String?): ModuleWeb.Answer {
    // Sounds have no busy flag, so several may play at once. Only the rate limits them.
    if (name == null || name !in SOUNDS) return no(WHICH_SOUND)
    if (!within(played, SOUNDS_A_SECOND, 1_000)) return no(TOO_MANY_SOUNDS)
    return asked { lens.sound(moduleId, name, it) }
  }

  /** Whether [times] can grow by one more — and if so, does, atomically. */
  private fun within(times: ArrayDeque<Long>, most: Int, ms: Long): Boolean =
    synchronized(times) {
      val now = now()
      // Drops marks at least [ms] old. With ms = 1_000, marks 0 and 500, and now 1_000, mark 0
      // goes and 500 stays.
      while (times.isNotEmpty() && now - times.first() >= ms) times.removeFirst()
      (times.size < most).also { if (it) times.addLast(now) }
    }

  /**
   * Posts [ask] through [onLens] and waits up to [mostMs] for its reply. Only
   * the first reply counts; a failing ask or a timeout answers [NO_ANSWER].
   */
  private fun asked(mostMs: Long = this.mostMs, ask: ((ModuleWeb.Answer) -> Unit) -> Unit): ModuleWeb.Answer {
    val replied = CountDownLatch(1)
    val answer = AtomicReference<ModuleWeb.Answer?>(null)
    // Only the first answer is kept and counts the latch down. Later replies from the lens are
    // ignored.
    val deliver = { it: ModuleWeb.Answer -> if (answer.compareAndSet(null, it)) replied.countDown() }

    // A throw from [ask] answers [NO_ANSWER], unless a reply was already delivered.
    onLens(Runnable { runCatching { ask(deliver) }.onFailure { deliver(no(NO_ANSWER)) } })

    // Timing out and being interrupted give the same answer; nothing is
    // thrown to the caller.
    try {
      if (replied.await(mostMs, TimeUnit.MILLISECONDS)) return answer.get() ?: no(NO_ANSWER)
    } catch (_: InterruptedException) {
    }
    // Claims the answer so a reply arriving after the wait is dropped. A reply that lands between
    // the timeout and here is kept instead.
    answer.compareAndSet(null, no(NO_ANSWER))
    return answer.get() ?: no(NO_ANSWER)
  }

  companion object {
    /** The longest a call waits for its answer by default. */
    const val MOST_MS = 90_000L

    /** How many times [MOST_MS] listening may wait. */
    const val LISTEN_WAITS = 5

    const val HEAR_MOST_MS = 30_000L

    /** How long after the user's tap listening or a photo may still start. */
    const val LISTEN_AFTER_TAP_MS = 1_500L

    /** Most kit.say calls per minute. */
    const val SAYS_A_MINUTE = 10

    /** Most characters said at once. */
    const val SAID_MOST = 500

    /** Sounds, per second. */
    const val SOUNDS_A_SECOND = 4

    /** Most characters in a kit.ask question. */
    const val ASKED_MOST = 1000

    /** Valid photo ids: "p" and up to nine digits. */
    val PHOTO_ID = Regex("^p[0-9]{1,9}$")

    val SOUNDS = listOf("beep", "done", "alert", "error")

    const val NOT_HERE = "This module can't do that here."
    const val TOO_MUCH_SAID = "This module is speaking too often. Try again in a minute."
    const val ALREADY_SAYING = "This module is already saying something."
    const val ALREADY_LISTENING = "This module is already listening."
    const val NO_ANSWER = "SeeLI didn't answer in time. Try again."
    const val ONLY_AFTER_TAP = "SeeLI listens for a module only right after you tap. Tap and try again."
    const val TOO_MANY_SOUNDS = "Too many sounds at once."

    /** The ability names checked through [Abilities]. */
    const val CAMERA = "camera"

    const val PHOTO_ONLY_AFTER_TAP = "SeeLI takes a photo for a module only right after you tap. Tap and try again."

    const val ALREADY_PHOTOGRAPHING = "This module is already taking a photo."
    /**
     * The 500 here must match [SAID_MOST].
     */
    const val SAY_WHAT = "kit.say takes the words to say, up to 500 characters."

    /** How the camera ability reads in a sentence. */
    const val CAMERA_PHRASE = "use the camera"

    const val CLAUDE = "claude"
    const val ALREADY_ASKING = "This module is already asking Claude."
    /**
     * The 1000 here must match [ASKED_MOST].
     */
    const val ASK_WHAT = "kit.ask takes a question, up to 1000 characters."
    const val WHICH_PHOTO = "kit.ask takes a photo from kit.photo, or none."
    const val WHICH_SOUND = "kit.sound plays \"beep\", \"done\", \"alert\" or \"error\"."
    /**
     * Builds a refusal. [quiet] is passed through unchanged on the answer.
     */
    fun no(reason: String, quiet: Boolean = false) = ModuleWeb.Answer(ok = false, reason = reason, quiet = quiet)
  }
}
