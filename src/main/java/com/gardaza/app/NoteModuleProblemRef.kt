package com.gardaza.app

/**
 * Forwards the module id then the words to noteModuleProblem, unchanged and unchecked.
 */
internal class NoteModuleProblemRef (
		private val activity: MainActivity
):(String, String) -> Unit {
	override fun invoke(
		moduleId: String,
		words: String
	) = activity.noteModuleProblem(moduleId, words)
}
