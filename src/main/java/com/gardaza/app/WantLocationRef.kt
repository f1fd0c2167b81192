package com.gardaza.app

/**
 * Forwards the on flag to wantLocation and returns its string as is.
 */
internal class WantLocationRef (
		private val activity: MainActivity
):(Boolean) -> String? {
	override fun invoke(
		on: Boolean
	): String? = activity.wantLocation(on)
}
