package com.gardaza.app

/**
 * Forwards the fresh flag to wantLocation and returns its string as is.
 */
internal class WantLocationRef (
		private val activity: MainActivity
):(kotlin.Boolean) -> kotlin.String? {
	override fun invoke(
		fresh: kotlin.Boolean
	): kotlin.String? = activity.wantLocation(fresh)
}
