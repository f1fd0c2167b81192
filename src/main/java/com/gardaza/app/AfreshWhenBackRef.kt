package com.gardaza.app

/**
 * Forwards the module id to afreshWhenBack; holds the activity while this object is referenced.
 */
internal class AfreshWhenBackRef (
		private val activity: MainActivity
):(String) -> Unit {
	override fun invoke(
		moduleId: String
	) = activity.afreshWhenBack(moduleId)
}
