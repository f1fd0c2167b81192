package com.gardaza.app.network.remote

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.security.MessageDigest

/**
 * A desk's last good details, kept for one pairing so that the next session can start with them.
 * Details a desk refused, or that were switched off, are not offered again until a new set is kept.
 */
internal class WayBackStore(context: Context, pairingKey: String) {
    /**
     * All pairings share this one file, so only one set of details is kept at a time.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The pairing key as a SHA-256 hex string, or null when there is no key. */
    private val pairing = pairingKey.takeIf { it.isNotEmpty() }?.let { sha256(it) }

    /** The details a new session might start with, or nothing if there is nothing usable here. */
    fun usable(): RemoteDetails? {
        // Refused or switched-off details are never offered.
        val bad = prefs.getBoolean(REFUSED, false) || prefs.getBoolean(OFF, false)
        // kept() is null for details kept under another pairing, so those are never offered here.
        return kept().takeUnless { bad }
    }

    /** Keep a set of details that looked good enough to try. */
    fun remember(details: RemoteDetails) {
        // Without a pairing key nothing is kept, and invalid details are dropped.
        if (pairing == null || !details.isValid()) return

        // Details for another room or fingerprint never replace the ones already kept.
        val current = kept()

        if (current != null && (current.room != details.room || current.fingerprint != details.fingerprint)) return

        val refused = prefs.getBoolean(REFUSED, false)
        val offed = prefs.getBoolean(OFF, false)
        // Remembering the same set again clears its refused and off flags; only an unflagged
        // identical set skips the write.
        if (current == details && !refused && !offed) return

        prefs.edit {
            // Writing the hash claims the file for this pairing, so kept() reads these details
            // back.
            putString(PAIRING, pairing)
            putString(DESK, details.desk)
            putString(ROOM, details.room)
            putString(TICKET, details.ticket)
            putString(FINGERPRINT, details.fingerprint)
            // A newly kept set starts neither refused nor off.
            putBoolean(REFUSED, false)
            putBoolean(OFF, false)
        }
    }

    /** Mark the kept details as refused by a desk, so they are not offered again. */
    fun markRefused() {
        // With nothing kept for this pairing, no flag is set, and another pairing's details stay
        // as they are.
        if (kept() == null) return

        prefs.edit {
            putBoolean(REFUSED, true)
        }
    }

    /** Switch the way back off for this pairing. */
    fun markOff() {
        if (pairing == null) return

        // Details kept for another pairing are cleared first.
        if (prefs.getString(PAIRING, null) != pairing) prefs.edit { clear().putString(PAIRING, pairing) }

        prefs.edit {
            putBoolean(OFF, true)
        }
    }

    /** The details that were kept, for the pairing it was kept for and not for another. */
    private fun kept(): RemoteDetails? {
        // Details stored under another pairing's hash count as nothing kept.
        if (pairing == null || prefs.getString(PAIRING, null) != pairing) return null

        val details = RemoteDetails(
            desk = prefs.getString(DESK, null) ?: return null,
            room = prefs.getString(ROOM, null) ?: return null,
            ticket = prefs.getString(TICKET, null) ?: return null,
            fingerprint = prefs.getString(FINGERPRINT, null) ?: return null,
        )

        // A stored set that no longer passes isValid is treated as nothing kept.
        return details.takeIf { it.isValid() }
    }

    private companion object {
        private const val PREFS = "gardaza_way_back"
        private const val PAIRING = "pairing"
        private const val DESK = "desk"
        private const val ROOM = "room"
        private const val TICKET = "ticket"
        private const val FINGERPRINT = "fingerprint"

        // Flags on the kept details, not details themselves.
        private const val REFUSED = "refused"
        private const val OFF = "off"

        // The pairing key is only ever kept as its SHA-256 hex string, never raw.
        fun sha256(text: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            // Two lowercase hex digits per byte, so -1 gives "ff" and 10 gives "0a"; 32 bytes make
            // 64 characters.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
