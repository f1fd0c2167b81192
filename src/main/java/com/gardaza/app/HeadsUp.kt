package com.gardaza.app

import org.json.JSONObject

/**
 * One delivery to the HUD: the project's row as it stands right now, stamped
 * with the report's ordinal [seq].
 *
 * [catchUp] marks a catch-up redraw. [held] marks a held report, and only
 * then is [under] sent along with it.
 */
data class HeadsUp(
	val row : ProjectRow,
	val seq : Int,
	val catchUp : Boolean = false,
	val held : Boolean = false,
	val under : Int? = null )
{
	/** The row's JSON with the ordinal and the flags folded in. */
	fun toJson() : JSONObject
	{
		val json = row.toJson().put( "seq", seq )
		// False flags are left out, not written as false, so readers see a missing key.
		if ( catchUp ) json.put( "catchUp", true )
		if ( held ) json.put( "held", true )

		// under is dropped unless held is true, even when a value was passed.
		if ( held && under != null ) json.put( "under", under )
		return json
	}
}
