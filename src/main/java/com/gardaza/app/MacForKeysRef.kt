package com.gardaza.app

/**
 * Calls macForKeys on every invocation; the result is not cached here.
 */
internal class MacForKeysRef (
		private val activity: MainActivity
):() -> com.gardaza.app.modules.ModuleWeb.MacForKeys {
	override fun invoke(
	): com.gardaza.app.modules.ModuleWeb.MacForKeys
		= activity.macForKeys()
}
