/*
 * Turns network availability, capability changes and loss into the same service.netChanged call,
 * queued through service.main, so the service never learns which event or network triggered it.
 */
package com.briravan.sub.v2.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** Calls [MvVpnService.netChanged] on the main thread on every network change. */
class NetworkMonitorCallback(
    private val service: MvVpnService,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(n: Network) { service.main.post { service.netChanged() } }
    /**
     * Nothing here merges repeated capability updates, so each one queues another netChanged call.
     */
    override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) { service.main.post { service.netChanged() } }
    override fun onLost(n: Network) { service.main.post { service.netChanged() } }
}
