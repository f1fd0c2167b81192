package com.gardaza.app

/**
 * The line may be null and is forwarded to noteModuleCard as is.
 */
internal class NoteModuleCardRef (
		private val activity: MainActivity
):(String, String?) -> Unit {
	override fun invoke(
		moduleId: String,
		line: String?
	) = activity.noteModuleCard(moduleId, line)
}
