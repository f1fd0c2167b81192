package com.gardaza.app

/**
 * Forwards to askWearer; a null result is passed back unchanged.
 */
internal class AskWearerRef (
		private val activity: MainActivity
):(kotlin.String, kotlin.String) -> Boolean? {
	override fun invoke(
		prompt: kotlin.String,
		grant: kotlin.String
	): Boolean? =
		activity.askWearer(prompt, grant)
}
