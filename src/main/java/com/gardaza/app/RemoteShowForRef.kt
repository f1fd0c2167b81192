package com.gardaza.app

/**
 * message_id may be null and reaches remoteShowFor without a check.
 */
internal class RemoteShowForRef (
		private val activity: MainActivity
):(kotlin.String, kotlin.String?) -> com.gardaza.app.modules.ModuleWeb.Answer {
	override fun invoke(
		exchange_id: kotlin.String,
		message_id: kotlin.String?
	): com.gardaza.app.modules.ModuleWeb.Answer
		= activity.remoteShowFor(exchange_id, message_id)
}
