/*
 * Checks how Controls lays a saved layout, version 1 JSON under Controls.KEY, over the usual one.
 * A page that still fits is kept. A page that clashes goes back to the usual layout and adds one
 * note to putBack. The saved JSON is then rewritten without that page.
 */
package com.gardaza.app.controls

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.gardaza.app.toolkit.Temple
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    /**
     * A file of its own, so these layouts never meet the activity's preferences.
     */
    private val prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences("controls-test", Context.MODE_PRIVATE)

    /**
     * Wraps the pages in the version 1 envelope and commits, so Controls reads them when it is
     * constructed.
     */
    private fun keep(pages: String) = prefs.edit().putString(Controls.KEY, """{"v":1,"pages":$pages}""").commit()

    @Test
    fun aKeptLayoutLiesOverTheUsualAndOneThatNoLongerFitsGoesBack() {
        keep("""{"chat":{"talk":["left.tap"]},"approval":{"answer":["left.hold"]}}""")
        val controls = Controls(Controls.Prefs(prefs))

        assertEquals("talk", controls.actionAt(ControlsCatalog.CHAT, Temple.LEFT, ControlGesture.TAP))
        // With "talk" moved to the left tap, the right tap holds no action on the chat page.
        assertNull(controls.actionAt(ControlsCatalog.CHAT, Temple.RIGHT, ControlGesture.TAP))
        assertEquals("answer", controls.actionAt(ControlsCatalog.APPROVAL, Temple.LEFT, ControlGesture.TAP))
        assertTrue(controls.putBack.single().startsWith("An approval:"))
        assertEquals("""{"v":1,"pages":{"chat":{"talk":["left.tap"]}}}""", prefs.getString(Controls.KEY, null))
    }

    @Test
    fun twoActionsOnOneInputPutThePageBack() {
        keep("""{"chat":{"talk":["left.doubleTap"]}}""")
        val controls = Controls(Controls.Prefs(prefs))

        // "talk" on the left double tap clashes with the usual "leave", so the whole chat page
        // goes back. Nothing else was saved, so the key is removed.
        assertEquals("leave", controls.actionAt(ControlsCatalog.CHAT, Temple.LEFT, ControlGesture.DOUBLE_TAP))
        assertEquals(1, controls.putBack.size)
        assertNull(prefs.getString(Controls.KEY, null))
    }
}
