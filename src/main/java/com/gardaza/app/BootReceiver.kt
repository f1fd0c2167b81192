package com.gardaza.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log

/**
 * Starts GardaZa after the phone boots and again after GardaZa is updated, when Auto Start is on.
 */
class BootReceiver : BroadcastReceiver()
{
	override fun onReceive( context : Context, intent : Intent )
	{
		val action = intent.action
		val interesting = action == Intent.ACTION_BOOT_COMPLETED ||
			action == Intent.ACTION_MY_PACKAGE_REPLACED
		// Every other action is ignored, so only the boot and self-update broadcasts can start
		// anything.
		if ( !interesting )
			return
		// Auto Start is read on each broadcast, so turning it off takes effect at the next boot or
		// update.
		if ( !PairingScreen.autoStart( context ) )
		{
			Log.i( TAG, "$action — Auto Start is off" )
			return
		}
		// The overlay result is only logged; the start is tried either way, and a refusal lands in
		// the catch below.
		Log.i( TAG, "$action — starting GardaZa (overlay permission granted: ${canStartFromBackground( context )})" )
		// FLAG_ACTIVITY_NEW_TASK is mandatory here: this is a BroadcastReceiver and carries no task,
		// so without it the start throws AndroidRuntimeException.
		val start = Intent( context, MainActivity::class.java )
			.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK )
		try
		{
			context.startActivity( start )
		}
		catch ( exception : Exception )
		{
			// A refused start is logged, not fatal.
			Log.w( TAG, "could not start GardaZa at boot", exception )
		}
	}

	/**
	 * Whether GardaZa holds the overlay permission, which lets an activity start from the
	 * background on API 29+. Reading it fails safe to false.
	 */
	private fun canStartFromBackground( context : Context ) : Boolean =
		try
		{
			Settings.canDrawOverlays( context )
		}
		catch ( exception : Exception )
		{
			Log.w( TAG, "could not read the overlay permission", exception )
			false
		}

	companion object
	{
		private const val TAG = "BootReceiver"
	}
}
