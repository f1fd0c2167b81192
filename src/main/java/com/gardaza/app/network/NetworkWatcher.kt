package com.gardaza.app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Watches the default network so a reconnect can start at once instead of
 * waiting out the backoff.
 *
 * Registers a default-network callback. When there is no ConnectivityManager,
 * or registering fails, it only logs and nothing is watched.
 */
class NetworkWatcher(
    private val context: Context,

    /** The default network switched to a different one. */
    private val onNetworkChanged: () -> Unit = {},

    /** A usable network appeared or was validated. */
    private val onNetworkBack: () -> Unit,
) {
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** The network the OS last reported as available. */
    @Volatile private var last: Network? = null

    private fun connectivity(): ConnectivityManager? =
        context.getSystemService(ConnectivityManager::class.java)

    fun start() {
        // Makes start() idempotent; a second call would otherwise register a second callback that
        // nothing could later unregister.
        if (callback != null) return
        val cm = connectivity()
        if (cm == null) {
            Log.w(TAG, "no ConnectivityManager — network returns will go unnoticed")
            return
        }

        val watch = object : ConnectivityManager.NetworkCallback() {

            override fun onAvailable(network: Network) {
                // The first onAvailable has no previous network, so it only announces and never
                // reports a change.
                val previous = last
                last = network
                // Only a *different* network counts as a change, not a repeat
                // callback for the same one.
                if (previous != null && previous != network) {
                    Log.i(TAG, "network changed — the old link goes, dialling now")
                    onNetworkChanged()
                }
                // This runs on every onAvailable, so a network switch calls onNetworkChanged and
                // then onNetworkBack.
                announce("available")
            }

            override fun onCapabilitiesChanged(
                network: Network, capabilities: NetworkCapabilities,
            ) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    // This fires on every capability update that still carries VALIDATED, so
                    // onNetworkBack can run many times for one network.
                    announce("validated")
                }
            }
        }

        try {
            cm.registerDefaultNetworkCallback(watch)
            // Set only after registration succeeds, so a failed start() can be retried and stop()
            // stays a no-op.
            callback = watch
        } catch (e: Exception) {
            Log.w(TAG, "could not watch the network", e)
        }
    }

    fun stop() {
        val watch = callback ?: return
        // Cleared before unregistering, so an unregister that throws still leaves the watcher
        // ready to start again.
        callback = null
        try { connectivity()?.unregisterNetworkCallback(watch) } catch (e: Exception) {
            Log.w(TAG, "could not stop watching the network", e)
        }
    }

    private fun announce(reason: String) {
        Log.i(TAG, "network $reason — dialling the bridge now")
        onNetworkBack()
    }

    companion object {
        private const val TAG = "NetworkWatcher"
    }
}
