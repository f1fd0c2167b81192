/*
 * Wraps tellMacKeys as a no-argument function that returns Unit.
 */
package com.gardaza.app

internal class TellMacKeysRef (
		private val activity: MainActivity
):() -> Unit {
	override fun invoke() =
		activity.tellMacKeys()
}
