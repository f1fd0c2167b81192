/*
 * Lets callers signal moduleWindowTookAPage through a plain no-argument function.
 */
package com.gardaza.app

internal class ModuleWindowTookAPageRef (
		private val activity: MainActivity
):() -> Unit {
	override fun invoke(
	) = activity.moduleWindowTookAPage()
}
