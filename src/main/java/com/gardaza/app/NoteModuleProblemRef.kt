package com.gardaza.app

/**
 * Forwards module_id then problem_id to noteModuleProblem, unchanged and unchecked.
 */
internal class NoteModuleProblemRef (
		private val activity: MainActivity
):(kotlin.String, kotlin.String) -> kotlin.Unit {
	override fun invoke(
		module_id: kotlin.String,
		problem_id: kotlin.String
	) = activity.noteModuleProblem(module_id, problem_id)
}
