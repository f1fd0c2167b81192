package com.gardaza.app

import android.graphics.Color
import java.util.Locale

/**
 * Text for the Projects screens: the board's rows, a project's detail
 * lines, and the talk page with its replies laid out in rows.
 */
object ProjectsPage {
  const val EMPTY = "No projects yet."
  const val HOW_TO_START = "On your Mac: SeeLI menu → Watch my projects."
  const val ON_THE_BOARD = 20
  const val LOST = "Lost the connection to your Mac."
  const val TAP_TO_CHECK = "Tap to check it"

  const val TALK = "• Tap to talk to it"
  const val LINE_OPEN = "To talk, plug your glasses into your Mac once"

  const val PAGE_LINES = 10
  /** How many lines one scroll moves on a page of [rows] lines: two fifths, at least two. */
  fun scrollLines(rows: Int): Int = maxOf(2, rows * 2 / 5)
  /**
   * This equals scrollLines(PAGE_LINES).
   */
  const val SCROLL_LINES = 4
  /** Columns a bullet or number and its tab take in front of a row. */
  private const val HANG = 3
  /** Lines of a project's own line shown on the detail screen. */
  private const val DETAIL_LINES = 4
  private const val DETAIL_WIDTH = 48
  private const val ROW_MAX = 90
  private const val MAC_ASLEEP = "Mac asleep"

  const val SENDING = "Sending…"
  const val SENT = "Sent. Waiting for its answer…"
  const val WORKING = "It's working on it…"
  const val NO_ANSWER = "It stopped without an answer."
  const val NO_WRITER = "Your main Mac has to be on to hear you"
  const val NOT_HEARD = "Didn't catch that. Tap to try again."

  const val NOT_STARTED = "It hasn't started yet. It may be busy."
  const val STILL_SENDING = "Your last words are still on their way."
  const val SHOWS_UP = "A chat shows up here once it does something."
  const val WAITING_HINTS = "↑↓Scroll  •Left:Again  •Right:Send  ←→Drop"
  const val WRITING = "Writing it down…"
  const val LISTENING = "● Listening… tap when you're done"
  const val LISTENING_HINTS = "•Done  ←→Cancel"

  const val LEFT_OR_RIGHT = "Left temple: record again  ·  Right temple: send"
  const val SHORT_VERSION = "**Short version:**"
  const val WHOLE_MESSAGE = "**The whole message:**"
  /** The states that mean the last words are still on their way to an answer. */
  val ON_ITS_WAY = setOf(SENDING, SENT, WORKING, NOT_STARTED)

  /**
   * The talk page for a project: what it said and what it waits on, then
   * the talk, then any words still pending; the top line of the detail
   * screen is the page's state line.
   */
  fun page(p: ProjectRow, now: Long, detail: ProjectDetail, talk: List<String>,
    pending: String?, checking: Boolean = false): ProjectPage {
    val before = listOfNotNull(
      Paragraph(detail.said.ifBlank { p.line }),
      detail.waiting.takeIf { it.isNotBlank() }?.let { Paragraph("Needs you: $it") })
    return words(before, talk.map { Paragraph(it) }, pending, checking,
      this.detail(p, now).first())
  }

  /**
   * Lays paragraphs out in rows, a blank row between paragraphs, and puts
   * the caret on the first row of the newest talk, or on the pending words
   * while they are being checked.
   */
  fun words(before: List<Paragraph>, talk: List<Paragraph>,
    pending: String?, checking: Boolean = false,
    state: String = ""): ProjectPage {
    val rows = mutableListOf<String>()
    /** The index of the paragraph's first row, or -1 when it has none. */
    fun addParagraph(p: Paragraph): Int {
      val lines = if (p.plain) {
        p.text.lines().flatMap { wrapped(it) }
      } else {
        message(p.text)
      }
      if (lines.isEmpty()) return -1
      if (rows.isNotEmpty()) rows.add("")
      rows.addAll(lines)
      // This is the index after the blank separator, so it points at the paragraph's own first
      // row.
      return rows.size - lines.size
    }
    before.forEach { addParagraph(it) }
    val starts = talk.map { addParagraph(it) }
    // The caret goes to the newest talk paragraph that has rows. With no such paragraph it goes to
    // the end, where any pending words begin.
    val newestTalk = starts.lastOrNull { it >= 0 } ?: rows.size
    val draft = pending?.split("\n")?.flatMap { wrapped(it) }.orEmpty()
    // While the pending words are being checked, the page opens on them.
    val checked = checking && draft.isNotEmpty()
    // Pending words get a blank row above them only while being checked. Otherwise they follow the
    // last row directly.
    if (checked && rows.isNotEmpty()) rows.add("")
    val caret = if (checked) rows.size else newestTalk
    return ProjectPage(rows + draft, caret, state)
  }

  /**
   * Turns a Markdown message into rows: blank lines and rules become one
   * blank row between sections, fenced blocks are wrapped as typed, and
   * other lines lose their marks.
   */
  private fun message(text: String): List<String> {
    val out = mutableListOf<String>()
    var broke = false
    // Blank lines only raise a flag. Leading blanks add nothing, runs of blanks become one blank
    // row, and trailing blanks are dropped.
    fun blank() { if (out.isNotEmpty()) broke = true }
    fun row(row: List<String>) {
      if (row.isEmpty()) return
      if (broke) out.add("")
      broke = false
      out.addAll(row)
    }
    var fenced = false
    for (raw in text.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
      val line = raw.trimEnd()
      when {
        // The fence line itself gives no row. It only switches fenced mode on or off.
        FENCE.containsMatchIn(line) -> fenced = !fenced
        fenced -> row(wrapped(line))
        // A rule such as "---" is checked before TABLE_RULE, which would also match it, so it
        // becomes a section break.
        line.isBlank() || RULE.matches(line) -> blank()
        TABLE_RULE.matches(line) -> {}  // a table's separator row
        else -> row(item(line))
      }
    }
    return out
  }

  /**
   * One Markdown line as rows: a heading turns bold, a bullet or number
   * hangs in front, a table row's cells are joined with " · ", and a
   * quote loses its arrow.
   */
  private fun item(line: String): List<String> {
    HEADING.matchEntire(line)?.let {
      // Bold marks inside the heading are removed so the outer ** pair does not nest.
      val body = inline(it.groupValues[1]).replace("**", "")
      return if (body.isBlank()) emptyList()
      else wrapped("**$body**")
    }
    BULLET.matchEntire(line)?.let {
      return wrapped(inline(it.groupValues[1]), "•")
    }
    NUMBERED.matchEntire(line)?.let {
      // The number is kept as typed, and "3)" is shown as "3.".
      return wrapped(inline(it.groupValues[2]), it.groupValues[1] + ".")
    }
    TABLE_ROW.matchEntire(line)?.let {
      val cells = it.groupValues[1]
        .split('|').map(String::trim).filter(String::isNotEmpty)
      return wrapped(inline(cells.joinToString(" · ")))
    }
    return wrapped(inline(QUOTE.replace(line, "")))
  }

  /**
   * A backtick's contents are kept as they are; the text outside is
   * stripped of links, italics and strike-through.
   */
  private fun inline(line: String): String {
    val out = StringBuilder()
    var done = 0
    // Code spans bypass plain(), so their contents keep any link or italic marks.
    for (run in CODE.findAll(line)) {
      out.append(plain(line.substring(done, run.range.first)))
        .append(run.groupValues[1])
      done = run.range.last + 1
    }
    return out.append(plain(line.substring(done))).toString()
  }

  /** A link keeps only its words; italic and struck text keep theirs without the marks. */
  private fun plain(text: String): String {
    // Links are handled first, so marks inside a URL are gone before italics and strike-through
    // are matched.
    val unlinked = LINK.replace(text, "$1")
    val softened = ITALIC.replace(unlinked, "$1")
    return STRUCK.replace(softened, "$1")
  }

  /**
   * One line's words dealt into rows of at most [DETAIL_WIDTH] columns,
   * less [HANG] when a bullet hangs in front. Bold spans keep their weight
   * across a break, and a word too long for a row is split over several.
   */
  private fun wrapped(line: String, bullet: String? = null): List<String> {
    // One flag per character of words, true inside a bold span. The ** marks themselves are not
    // copied.
    val spans = mutableListOf<Boolean>()
    val words = StringBuilder()
    var done = 0
    for (match in PAIR.findAll(line)) {
      val before = line.substring(done, match.range.first)
      before.forEach { words.append(it).also { spans.add(false) } }
      match.groupValues[1].forEach {
        words.append(it).also { spans.add(true) }
      }
      done = match.range.last + 1
    }
    val tail = line.substring(done)
    tail.forEach { words.append(it).also { spans.add(false) } }
    val cap = DETAIL_WIDTH - if (bullet == null) 0 else HANG
    // A word longer than a row is split into row-sized pieces. For example, 100 characters with
    // cap 48 give 48, 48 and 4.
    fun cut(range: IntRange): List<IntRange> = range.chunked(cap)
      .map { it.first()..it.last() }
    val runs = mutableListOf<MutableList<IntRange>>()
    var run = mutableListOf<IntRange>()
    var filled = 0
    for (token in WORD.findAll(words).flatMap { cut(it.range) }) {
      val length = token.last - token.first + 1
      // The extra 1 is the space before the token.
      if (run.isNotEmpty() && filled + 1 + length > cap) {
        runs.add(run)
        run = mutableListOf()
        filled = 0
      }
      filled += length + if (run.isEmpty()) 0 else 1
      run.add(token)
    }
    if (run.isNotEmpty()) runs.add(run)
    return runs.mapIndexed { rowIndex, tokens ->
      val row = StringBuilder(
        when {
          bullet == null -> ""
          // Only the first row carries the bullet. Later rows start with a tab so they hang under
          // the text.
          rowIndex == 0 -> bullet + "\t"
          else -> "\t"
        },
      )
      var bold = false
      fun emit(char: Char, spanning: Boolean) {
        if (spanning != bold) {
          row.append("**")
          bold = spanning
        }
        row.append(char)
      }
      tokens.forEachIndexed { i, token ->
        if (i > 0) emit(' ', spans[tokens[i - 1].last] && spans[token.first])
        for (k in token) emit(words[k], spans[k])
      }
      // Each row closes its own bold and the next row reopens it, which keeps the weight across a
      // break.
      if (bold) row.append("**")
      row.toString()
    }
  }

  private val WORD = Regex("\\S+")

  /** A block of text for the page; [plain] text is wrapped as typed, otherwise read as Markdown. */
  data class Paragraph(val text: String, val plain: Boolean = false)

  /**
   * The text under the board for a project: the pending words, the last
   * line of talk, or what the project said and waits on, with the short
   * version first when there is one.
   */
  fun underBoard(p: ProjectRow, detail: ProjectDetail?, talk: List<String>,
    pending: String?, shortVersion: String? = null, whole: Boolean = true): String {
    val last = talk.lastOrNull()
    return when {
      pending != null ->
        if (last != null && last.startsWith("You: ")) "$last\n$pending" else pending
      last != null -> last.removePrefix("Claude: ")
      detail == null -> p.line
      else -> {
        val said = detail.said.ifBlank { p.line }.takeIf { it.isNotBlank() }
        val needs = detail.waiting.takeIf { it.isNotBlank() }?.let { "Needs you: $it" }
        // The status row is shown only when the project can't be talked to.
        val status = lastRow(p, detail, false).takeUnless { detail.reachable && !p.asleep }
        if (shortVersion == null) {
          listOfNotNull(said?.let { withoutLabels(it) }, needs, status).joinToString("\n")
        } else {
          listOfNotNull(
            "$SHORT_VERSION " + BOLD_OR_CODE.replace(shortVersion, ""),
            needs,
            status,
            said?.takeIf { whole }?.let { "\n$WHOLE_MESSAGE\n" + withoutLabels(it) },
          ).joinToString("\n")
        }
      }
    }
  }

  /** Replaces bold "short version" and "the whole message" labels with plain ones. */
  internal fun withoutLabels(text: String): String =
    A_LABEL.replace(text) {
      // The group matches case-insensitively, so only "short version" starts with "s".
      if (it.groupValues[1].startsWith("s", ignoreCase = true)) "Short version:"
      else "The whole message:"
    }

  fun waiting(p: ProjectRow, words: String): String = yours(words, p.mac)

  fun yours(words: String, mac: String = ""): String =
    if (mac.isEmpty()) "You: $words" else "To $mac: $words"

  fun leftOrRight(p: ProjectRow): String =
    if (p.mac.isEmpty()) LEFT_OR_RIGHT else "Left: again  ·  Right: send to ${p.mac}"

  /** " · page/pages" for a page of [lines] scrolled to [from], or nothing when it fits. */
  fun part(from: Int, lines: Int, rows: Int = PAGE_LINES): String {
    if (lines <= rows) return ""
    val step = scrollLines(rows)
    // Example: 23 lines on a 10-line page scroll 4 at a time, so pages = (13 + 3) / 4 + 1 = 5. A
    // page of 10 or fewer lines shows no count.
    val pages = (lines - rows + step - 1) / step + 1
    // A scroll offset that is not a multiple of the step counts as the next page, and the count is
    // capped so it never exceeds the total. For example, from = 13 gives (16 / 4) + 1 = 5.
    return " · " + minOf((from + step - 1) / step + 1, pages) + "/" + pages
  }

  /** The last row of the detail screen: what a tap does, or why talking isn't possible. */
  fun lastRow(p: ProjectRow, detail: ProjectDetail?, listening: Boolean,
    wordsWaiting: Boolean = false, canWrite: Boolean = true, talk: String = TALK): String =
    when {
      // Asleep is checked first, so it wins even when there is no detail.
      p.asleep -> "${p.mac} is asleep"
      detail == null -> BACK
      listening -> LISTENING
      wordsWaiting -> leftOrRight(p)
      detail.reachable -> if (canWrite) talk else NO_WRITER
      // The generic plug-in hint is replaced by one naming the Mac.
      detail.blocked == LINE_OPEN && p.mac.isNotEmpty() ->
        "To talk, plug them into ${p.mac} once"
      detail.blocked.isNotEmpty() -> detail.blocked
      p.source == "codex" -> "Talking to Codex projects comes later"
      p.source == "seeli" -> "Talk to it in SeeLI's chat"
      else -> "Restart it in Claude Code to talk to it"
    }

  private val STATE_WORD = mapOf(
    "needs_you" to "needs you", "done" to "done", "working" to "working")

  private val MARK = mapOf(
    "needs_you" to "●", "done" to "✓", "working" to "◌")

  /** Back, the way out of the detail screen. */
  const val BACK = "→ Back"

  /** One board row, cut to [ROW_MAX] characters. */
  fun row(p: ProjectRow, now: Long): String {
    val mac = if (p.mac.isNotEmpty()) " · ${p.mac}" else ""
    val mark = MARK[p.state] ?: "·"
    val word = if (p.asleep) MAC_ASLEEP else STATE_WORD[p.state] ?: p.state
    var text = "$mark ${p.name}$mac · $word · ${ago(p.at, now)}"
    if (p.line.isNotEmpty()) text += ": ${p.line}"
    // ROW_MAX - 1 characters plus the ellipsis keeps the row within ROW_MAX.
    return if (text.length > ROW_MAX) text.take(ROW_MAX - 1).trimEnd() + "…" else text
  }

  /** The detail screen: a state line, the project's line wrapped, and Back. */
  fun detail(p: ProjectRow, now: Long): List<String> {
    // Locale.ROOT keeps the capital letter the same whatever the device language.
    val status = (STATE_WORD[p.state] ?: p.state).replaceFirstChar { it.uppercase(Locale.ROOT) }
    val mac = if (p.mac.isNotEmpty()) " · ${p.mac}" else ""
    return listOf("${MARK[p.state] ?: "·"} $status · ${ago(p.at, now)}$mac") +
      wrap(p.line) + BACK
  }

  /** [wrapAll], cut to [DETAIL_LINES] lines with an ellipsis. */
  private fun wrap(text: String): List<String> {
    val all = wrapAll(text)
    if (all.size <= DETAIL_LINES) return all
    // The last kept line is cut to DETAIL_WIDTH - 1 to leave room for the ellipsis.
    return all.take(DETAIL_LINES - 1) + (all[DETAIL_LINES - 1].take(DETAIL_WIDTH - 1) + "…")
  }

  private fun wrapAll(text: String): List<String> {
    val lines = mutableListOf<String>()
    var line = ""
    for (word in Regex("\\s+").split(text).filter { it.isNotEmpty() }) {
      val next = if (line.isEmpty()) word else "$line $word"
      // A single word longer than DETAIL_WIDTH still gets its own line, uncut.
      if (next.length > DETAIL_WIDTH && line.isNotEmpty()) {
        lines.add(line)
        line = word
      } else {
        line = next
      }
    }
    if (line.isNotEmpty()) lines.add(line)
    return lines
  }

  fun color(state: String): Int = Color.parseColor(
    when (state) {
      "needs_you" -> "#FFB020"
      "done" -> "#38D968"
      else -> "#8A9A98"
    })

  private val A_LABEL = Regex("\\*\\*\\s*" +
    "(short version|the whole message)\\s*:?\\s*\\*\\*:?", RegexOption.IGNORE_CASE)

  /** Bold and code marks. */
  private val BOLD_OR_CODE = Regex("[*`]")

  fun ago(at: Long, now: Long): String {
    // A time in the future clamps to 0 and shows "now". For example, 59 s gives "now", 3599 s
    // gives "59m" and 7200 s gives "2h".
    val secs = ((now - at) / 1000).coerceAtLeast(0)
    return when {
      secs < 60 -> "now"
      secs < 3600 -> "${secs / 60}m"
      secs < 86400 -> "${secs / 3600}h"
      else -> "${secs / 86400}d"
    }
  }

  private val FENCE = Regex("^\\s*(```|~~~)")
  /**
   * Three or more of the same mark, with spaces allowed between them, as in "- - -".
   */
  private val RULE = Regex("^\\s*([-*_])(\\s*\\1){2,}\\s*$")
  /**
   * Up to three spaces of indent are allowed, and closing #s are dropped.
   */
  private val HEADING = Regex("^\\s{0,3}#{1,6}\\s+(.*?)\\s*#*\\s*$")
  private val BULLET = Regex("^\\s*[-*+•]\\s+(.*)$")
  private val NUMBERED = Regex("^\\s*(\\d{1,3})[.)]\\s+(.*)$")
  private val QUOTE = Regex("^\\s*>\\s?")
  private val TABLE_ROW = Regex("^\\s*\\|(.*)\\|\\s*$")
  private val TABLE_RULE = Regex("^\\s*\\|?\\s*:?-+:?\\s*(\\|" +
    "\\s*:?-+:?\\s*)*\\|?\\s*\$")

  private val CODE = Regex("`([^`\\n]*)`")

  /** An explicit link or image: `[words](url)` keeps its words. */
  private val LINK = Regex("""!?\[([^\[\]\n]*)]\((?:[^()\s]|\([^()\s]*\))*\)""")

  /**
   * A single * not touching another * or a word character, so bold ** and a*b*c are left alone.
   */
  private val ITALIC = Regex("""(?<![*\w])\*(?![\s*])(.+?)(?<![\s*])\*(?![*\w])""")
  private val STRUCK = Regex("""~~(?!\s)(.+?)(?<!\s)~~""")
  /** A bold span. */
  private val PAIR = Regex("\\*\\*(?!\\s)(.+?)(?<!\\s)\\*\\*")
}

/**
 * from() rejects any other state; keep in step with ORDER.
 */
internal val STATES = setOf("needs_you", "done", "working")
