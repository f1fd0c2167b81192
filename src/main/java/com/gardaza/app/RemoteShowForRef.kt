package com.gardaza.app

import com.gardaza.app.modules.ModuleWeb

/**
 * The values may be null and reach remoteShowFor without a check.
 */
internal class RemoteShowForRef (
		private val activity: MainActivity
):(String, String?) -> ModuleWeb.Answer {
	override fun invoke(
		moduleId: String,
		values: String?
	): ModuleWeb.Answer
		= activity.remoteShowFor(moduleId, values)
}
