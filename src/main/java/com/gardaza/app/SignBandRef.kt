package com.gardaza.app

/**
 * Passes both date strings to signBand in the same order, issued first.
 */
internal class SignBandRef (
		private val activity: MainActivity
):(kotlin.String, kotlin.String) -> kotlin.String? {
	override fun invoke(
		issuedDate: kotlin.String,
		expiryDate: kotlin.String
	) : kotlin.String? = activity.signBand(issuedDate, expiryDate)
}
