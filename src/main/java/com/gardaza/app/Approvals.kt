package com.gardaza.app

import com.gardaza.app.controls.ControlsCatalog
import com.gardaza.app.lens.ApprovalPlace
import org.json.JSONObject

/**
 * The approval page: Claude asks leave to use a tool, or asks a question. The choices stand in
 * the overlay; up and down choose, a tap answers, and the answer goes to the Mac with the
 * request's id, and the wearer is back home. Runs on the main thread.
 */
internal class Approvals(private val activity: MainActivity) {

    companion object {
        /** Asking less (always allowing) only works at the Mac (AgentSettings.ASKING_LESS). */
        val ALLOW_OR_DENY = listOf("Allow", "Deny")
        /** What is asked, as a lens frame's promptKind says it. */
        const val PERMISSION = "permission"
        const val QUESTION = "question"
    }

    /** [unanswered] is a module's: its question may be closed unanswered, and its [answer] sends nothing. */
    private class Asked(
        val title: String, val choices: List<String>, val kind: String = QUESTION, val unanswered: (() -> Unit)? = null,
        val answer: (Int) -> JSONObject?,
    )

    private var asked: Asked? = null
    private var chosen = 0
    /** What the approval page asks: [PERMISSION] or [QUESTION]; null when nothing is asked. */
    val kind: String? get() = asked?.kind

    fun permission(requestId: String, tool: String, input: String) =
        open(Asked(if (input.isBlank()) "Allow $tool?" else "Allow $tool: $input?", ALLOW_OR_DENY, PERMISSION) {
            JSONObject().put("type", "permission_response").put("requestId", requestId).put("allow", it == 0)
        })

    fun question(requestId: String, question: String, options: List<String>) =
        open(Asked(question, options) {
            JSONObject().put("type", "question_response").put("requestId", requestId).put("answer", options[it])
        })

    /** A module's question (ModuleAbilities): [answered] hears the choice, or null when closed unanswered. */
    fun module(question: String, choices: List<String>, answered: (Int?) -> Unit) =
        open(Asked(question, choices, unanswered = { answered(null) }) { answered(it); null })

    private fun open(a: Asked) {
        asked = a
        chosen = 0
        activity.page = ControlsCatalog.APPROVAL
        show()
        activity.showHints()
    }

    /** One of the APPROVAL page's actions. */
    fun act(id: String) {
        val a = asked ?: return
        when (id) {
            "choiceUp" -> chosen = (chosen - 1).coerceAtLeast(0)
            "choiceDown" -> chosen = (chosen + 1).coerceAtMost(a.choices.size - 1)
            // Claude waits on its answer; only a module's question closes unanswered.
            "answer" -> {
                val said = a.answer(chosen)
                asked = null
                if (said != null) { activity.send(said); activity.settings.backHome() }
                return
            }
            "noAnswer" -> a.unanswered?.let { asked = null; return it() }
        }
        show()
    }

    private fun show() {
        val a = asked ?: return
        val rows = SettingsPage.window(a.choices.size, chosen)
        val shown = a.choices.slice(rows)
        // A chosen look may place the approval; the words shrink to fit it.
        val place = activity.macLens.approvalPlace ?: ApprovalPlace.OWN
        activity.showOverlay(a.title, shown, chosen - rows.first, place.fit(shown) ?: place.copy(size = ApprovalPlace.LEAST_SIZE))
    }
}
