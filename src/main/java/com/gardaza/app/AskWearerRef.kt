/*
 * Wraps askWearer as a (prompt, grant) function; its nullable answer passes through unchanged.
 */
package com.gardaza.app

internal class AskWearerRef (
		private val activity: MainActivity
):(String, String) -> Boolean? {
	override fun invoke(
		prompt: String,
		grant: String
	): Boolean? =
		activity.askWearer(prompt, grant)
}
