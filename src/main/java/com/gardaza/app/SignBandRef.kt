package com.gardaza.app

/**
 * Passes the module id and the sign's words to signBand, in that order.
 */
internal class SignBandRef (
		private val activity: MainActivity
):(String, String) -> String? {
	override fun invoke(
		moduleId: String,
		what: String
	) : String? = activity.signBand(moduleId, what)
}
