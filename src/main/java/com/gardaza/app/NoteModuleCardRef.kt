package com.gardaza.app

/**
 * card_id may be null and is forwarded to noteModuleCard as is.
 */
internal class NoteModuleCardRef (
		private val activity: MainActivity
):(kotlin.String, kotlin.String?) -> kotlin.Unit {
	override fun invoke(
		exchange_id: kotlin.String,
		card_id: kotlin.String?
	) = activity.noteModuleCard(exchange_id, card_id)
}
