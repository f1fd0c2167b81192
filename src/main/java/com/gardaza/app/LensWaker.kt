package com.gardaza.app

import android.content.Context
import android.os.PowerManager

/**
 * Lights the screen when the Mac reports something, if the screen is not already on.
 */
class LensWaker( context : Context )
{

	private val power = context.getSystemService( Context.POWER_SERVICE ) as PowerManager

	/** Is the screen off — the device is not interactive. */
	val isDark : Boolean
		get() = !power.isInteractive

	/**
	 * wake does not check isDark; it lights the screen on every call.
	 */
	fun wake()
	{
		@Suppress( "DEPRECATION" )
		power.newWakeLock( FLAGS, TAG ).acquire( HOLD_MS )
	}

	companion object
	{
		const val TAG = "SeeLI:ProjectNews"

		/** How long the wake lock keeps the screen lit. */
		private const val HOLD_MS = 11000L

		@Suppress( "DEPRECATION" )
		const val FLAGS = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
			PowerManager.ACQUIRE_CAUSES_WAKEUP or
			PowerManager.ON_AFTER_RELEASE
	}
}
