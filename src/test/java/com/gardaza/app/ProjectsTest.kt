/*
 * Tests Projects mode: the board of agent projects from this Mac and a second one, a project's
 * page and talking to it, and the while-you-were-away card. It also tests the plain helpers
 * ProjectNews and ProjectsPage. board switches the mode on in the shared preferences and starts a
 * connected activity, naming studio as the other Mac when asked. Project lists are sent as
 * projects messages built by row, whose at values make each row read as a few minutes old.
 */
package com.gardaza.app

import android.content.Context
import android.os.PowerManager
import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.mac.MacStandIn
import com.gardaza.mac.MicStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ProjectsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
    /**
     * mac is started and trusted at construction. studio starts only in the test that fills its
     * projects first.
     */
    private val mac = MacStandIn().apply { start(); trustOnHost() }
    private val studio = MacStandIn()
    /**
     * One minute in milliseconds, used for the ages of rows.
     */
    private val minute = 60_000L

    @After fun stop() {
        closeStarted()
        mac.shutdown()
        studio.shutdown()
        ShadowAudioRecord.clearSource()
    }

    /**
     * at is now minus ago, so an ago of 5 * minute reads as 5m on the board.
     */
    private fun row(id: String, name: String, state: String, line: String, ago: Long, tapped: Boolean = false) =
        JSONObject().put("id", id).put("name", name).put("source", "claude").put("state", state).put("line", line)
            .put("at", System.currentTimeMillis() - ago).put("tapped", tapped)

    /** Projects mode on, started against [mac] (and [other], named as the other Mac), connected. */
    private fun board(other: MacStandIn? = null): MainActivity {
        // commit writes synchronously, so the mode is on before the activity starts and reads it.
        prefs.edit().putBoolean(Settings.KEY_PROJECTS_MODE, true).commit()
        return connectedTo(mac) {
            // The other Mac is passed as a JSON extra holding its name, address, token and pin.
            other?.let { putExtra(Projects.EXTRA_OTHER_MAC, JSONObject().put("name", "Studio").put("url", it.wsUrl)
                .put("token", it.token).put("pin", it.pin).toString()) }
        }
    }

    @Test
    fun theBoardShowsBothMacsProjectsAndAProjectIsOpenedAndTalkedTo() {
        // Studio's list is set before it starts, and the board then shows rows from both Macs.
        studio.projects = JSONArray().put(row("s1", "Site", "working", "Building pages", 5 * minute))
        studio.start()
        val activity = board(other = studio)

        mac.send(JSONObject().put("type", "projects").put("projects", JSONArray()
            .put(row("p1", "Alpha", "needs_you", "Which database?", 2 * minute))
            .put(row("p2", "Beta", "done", "Tests pass", minute))))
        // A row reads as its state mark, its name, the other Mac's name where it comes from there,
        // then the state, age and line. The marks are ◌ for working, ● for needs you and ✓ for
        // done.
        assertTrue(until { activity.overlayRows().containsAll(listOf("◌ Site · Studio · working · 5m: Building pages",
            "● Alpha · needs you · 2m: Which database?")) })
        assertEquals("[ PROJECTS ]", activity.text(R.id.settingsTitle))
        // The first five rows are the hint, the two tips and this Mac's projects, so the Studio
        // row comes after them.
        assertEquals(listOf("Swipe down to view projects", ProjectsTop.TIP_TAP, ProjectsTop.TIP_SIDEWAYS,
            "● Alpha · needs you · 2m: Which database?", "✓ Beta · done · 1m: Tests pass"), activity.overlayRows().take(5))
        // The connection row takes the colour of the needs_you state.
        assertEquals(ProjectsPage.color("needs_you"), activity.findViewById<android.widget.TextView>(R.id.settingConnection)!!.currentTextColor)

        // One down chooses the first project, and the last row then shows its line.
        activity.play("down")
        assertEquals("● Alpha · needs you · 2m: Which database?", activity.chosenRow())
        assertEquals("Which database?", activity.overlayRows().last())
        // A tap opens the project on the Mac and turns to the project page, titled by its state
        // and age.
        activity.play("tap")
        assertEquals("p1", mac.await("project_open")!!.getString("projectId"))
        assertEquals(ControlsCatalog.PROJECT_PAGE, activity.page)
        assertTrue(until { activity.overlayRows().lastOrNull() == ProjectsPage.TALK })
        assertEquals("● Needs you · 2m", activity.text(R.id.settingsTitle))
        assertEquals("Which database?\n\nNeeds you: Which database?", activity.overlayRows().first())

        // The mic hears a 440 tone for 800 ms of wall-clock time between two taps. This leaves
        // words waiting in the keyboard row, and the page asks for left or right.
        MicStandIn.hear(440)
        activity.play("tap")
        assertEquals(ProjectsPage.LISTENING, activity.overlayRows().last())
        val end = System.currentTimeMillis() + 800
        until { System.currentTimeMillis() > end }
        activity.play("tap")
        assertTrue(until { activity.moment == ControlsCatalog.WORDS_WAITING })
        val words = activity.text(R.id.keyboardInput)
        assertEquals(ProjectsPage.LEFT_OR_RIGHT, activity.overlayRows().last())
        assertTrue(activity.overlayRows().first().endsWith("\n\n$words"))

        // A right tap sends those words to the Mac, and the page adds them along with the reply.
        activity.play("right.tap")
        assertEquals(words, mac.await("project_say")!!.getString("text"))
        assertTrue(until { activity.overlayRows().first().endsWith("You: $words\n\nClaude: Alpha heard: $words") })
        // The row's new state comes in the Mac's next list, after the reply.
        assertTrue(until { activity.text(R.id.settingsTitle) == "✓ Done · now" })

        // Back on the board, the chosen row carries the new state, with the reply as its line.
        activity.play("back")
        assertEquals(ControlsCatalog.BOARD, activity.page)
        assertEquals("✓ Alpha · done · now: Alpha heard: $words", activity.chosenRow())
    }

    @Test
    fun theBoardShowsAtMostItsNumberOfRows() {
        val activity = board()
        // One row more than the board holds, with Project i being i minutes old.
        mac.send(JSONObject().put("type", "projects").put("projects", JSONArray((1..ProjectsPage.ON_THE_BOARD + 1)
            .map { row("p$it", "Project $it", "done", "Line $it", it * minute) })))
        // The trailing space keeps Project 1 from matching Project 10 and up.
        assertTrue(until { activity.overlayRows().any { it.contains("Project 1 ") } })
        // The first down chooses Project 1 and each later one the next row. So after ON_THE_BOARD
        // + 1 downs, the choice stays on Project ON_THE_BOARD rather than going past it.
        repeat(ProjectsPage.ON_THE_BOARD + 1) { activity.play("down") }
        assertTrue(activity.chosenRow()!!.contains("Project ${ProjectsPage.ON_THE_BOARD} "))
    }

    @Test
    fun onReturnTheWhileYouWereAwayCardShowsWithItsSoundAndALitLens() {
        // This first call only records what it sees: Beta, done at time 1.
        ProjectNews(prefs).missed(listOf(ProjectRow("p2", "Beta", "claude", "done", "", 1, tapped = true)))
        prefs.edit().putBoolean("project_news_sound", true).putBoolean("project_news_wake", true).commit()
        // The screen is off, so waking for the card has something to do.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        val activity = board()
        // With no projects yet, the board shows the tips and how to start, without the swipe-down
        // hint.
        assertEquals(listOf(ProjectsTop.TIP_TAP, ProjectsTop.TIP_SIDEWAYS, ProjectsPage.EMPTY, ProjectsPage.HOW_TO_START),
            activity.overlayRows())

        // Beta comes back done at a newer time than 1, so it is news. Alpha is still working and
        // is not.
        mac.send(JSONObject().put("type", "projects").put("projects", JSONArray()
            .put(row("p1", "Alpha", "working", "Still going", minute, tapped = true))
            .put(row("p2", "Beta", "done", "Tests pass", 3 * minute, tapped = true))))
        assertTrue(until { activity.overlayRows().firstOrNull()?.startsWith("✓ While you were away") == true })
        assertEquals("✓ While you were away · done · 3m: Beta is done: Tests pass", activity.overlayRows().first())
        // The done sound played and a wake lock was taken.
        assertTrue(shadowOf(activity.projects.sounds!!.pool).wasResourcePlayed(R.raw.project_done))
        assertNotNull(ShadowPowerManager.getLatestWakeLock())
    }

    @Test
    fun projectNewsReportsEachOpenedRestingProjectOnceAfterItsFirstLook() {
        val news = ProjectNews(prefs)
        fun p(id: String, state: String, at: Long, tapped: Boolean = true) = ProjectRow(id, id, "claude", state, "", at, tapped)
        // The first look reports nothing and only records.
        assertEquals(emptyList<ProjectRow>(), news.missed(listOf(p("a", "done", 10))))
        val rows = listOf(p("a", "done", 10), p("b", "done", 20), p("c", "needs_you", 15), p("d", "working", 30), p("e", "done", 40, tapped = false))
        // a is unchanged, d is working and e was never tapped, so only c and b are reported.
        assertEquals(listOf("c", "b"), news.missed(rows).map { it.id })
        // Each is reported once: the same rows a second time give nothing.
        assertEquals(emptyList<ProjectRow>(), news.missed(rows))
        // The card joins the reports with ·.
        assertEquals("c needs you · b is done", ProjectNews.card(listOf(p("c", "needs_you", 15), p("b", "done", 20))).line)
    }

    @Test
    fun aProjectsPageLaysOutItsWordsAndCountsItsParts() {
        // The heading becomes bold, and the dash item becomes a bullet and a tab. The backticks go
        // while the stars inside them stay, and an empty line separates the first list from the
        // second.
        val page = ProjectsPage.words(listOf(ProjectsPage.Paragraph("# Plan\n- one **two** three\n\n---\n`a*b*`")),
            listOf(ProjectsPage.Paragraph("You: hi")), pending = null)
        assertEquals(listOf("**Plan**", "•\tone **two** three", "", "a*b*", "", "You: hi"), page.lines)
        // newest is the index of the first line of the second list, You: hi.
        assertEquals(5, page.newest)
        assertEquals(4, ProjectsPage.scrollLines(ProjectsPage.PAGE_LINES))
        assertEquals(" · 5/5", ProjectsPage.part(13, 23))
        assertEquals("", ProjectsPage.part(0, 10))
        // A row with a 200-character line is cut to 90 characters, ending in an ellipsis.
        val long = ProjectsPage.row(ProjectRow("x", "X", "claude", "done", "w".repeat(200), 0), 0)
        assertEquals(90, long.length)
        assertTrue(long.endsWith("…"))
    }
}
