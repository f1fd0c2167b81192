package com.gardaza.app.modules

/**
 * Whether a module may use an ability (the camera, Claude, where you are, a website), as the
 * wearer answered. Answers are kept in [ModuleStore]; an ability not yet answered asks the
 * wearer through [askWearer] (the question, then the words of the choice that allows it), which
 * gives true, false, or null when the wearer did not answer. A question left unanswered is not
 * asked again while the module stays open.
 */
class ModuleAbilities(
    private val modules: ModuleStore,
    private val askWearer: (String, String) -> Boolean?,
) : ModuleVoice.Abilities {
    private val unanswered = HashMap<String, MutableSet<String>>()

    override fun check(moduleId: String, ability: String, phrase: String): String? {
        modules.answer(moduleId, ability)?.let { return if (it) null else saidNo(phrase) }
        if (synchronized(unanswered) { unanswered[moduleId]?.contains(ability) == true }) return notAnswered(phrase)
        val name = modules.module(moduleId)?.name ?: "this module"
        val yes = askWearer("Let $name $phrase?", ALLOW)
        if (yes == null) {
            synchronized(unanswered) { unanswered.getOrPut(moduleId) { HashSet() }.add(ability) }
            return notAnswered(phrase)
        }
        // A yes counts only once it is kept.
        val kept = modules.setAnswer(moduleId, ability, yes)
        return if (!yes) saidNo(phrase) else if (kept) null else NOT_KEPT
    }

    /** The module left the lens: its unanswered questions may be asked again. */
    fun forget(moduleId: String) {
        synchronized(unanswered) { unanswered.remove(moduleId) }
    }

    companion object {
        const val ALLOW = "Allow"
        const val NOT_KEPT = "SeeLI couldn't keep your answer, so this module can't do that yet."
        fun saidNo(phrase: String) = "You didn't let this module $phrase."
        fun notAnswered(phrase: String) = "You didn't answer whether this module may $phrase."
    }
}
