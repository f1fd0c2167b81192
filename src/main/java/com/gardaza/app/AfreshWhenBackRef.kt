package com.gardaza.app

/**
 * Forwards method to afreshWhenBack; holds the activity while this object is referenced.
 */
internal class AfreshWhenBackRef (
		private val activity: MainActivity
):(kotlin.String) -> kotlin.Unit {
	override fun invoke(
		method: kotlin.String
	) = activity.afreshWhenBack(method)
}
