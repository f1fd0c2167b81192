package com.gardaza.app

/**
 * Hands each temple gesture to handleGesture. Collecting the shared flow
 * never completes.
 */
internal class TempleActionWatcher( private val activity : MainActivity )
{
	/**
	 * Returns only when the calling coroutine is cancelled, since the flow never completes.
	 */
	suspend fun watch()
	{
		activity.templeActions
			.collect( TempleActionCollector( activity ) )
	}
}
