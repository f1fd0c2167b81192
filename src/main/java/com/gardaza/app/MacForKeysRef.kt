/*
 * Supplies macForKeys as a no-argument function; each call asks the activity afresh.
 */
package com.gardaza.app

import com.gardaza.app.modules.ModuleWeb

internal class MacForKeysRef (
		private val activity: MainActivity
):() -> ModuleWeb.MacForKeys {
	override fun invoke(
	): ModuleWeb.MacForKeys
		= activity.macForKeys()
}
