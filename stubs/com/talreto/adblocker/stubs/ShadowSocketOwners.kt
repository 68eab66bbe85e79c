/*
 * Stand-in for the system's socket-owner lookup, ConnectivityManager.getConnectionOwnerUid
 * (Robolectric shadow). It answers from a table of the run's own sockets, local port to uid, as
 * the system's socket table would; an unknown socket gives Process.INVALID_UID.
 */
package com.talreto.adblocker.stubs

import android.net.ConnectivityManager
import android.os.Process
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager

@Implements(ConnectivityManager::class)
class ShadowSocketOwners : ShadowConnectivityManager() {
    @Implementation
    fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress): Int =
        owners[local.port] ?: Process.INVALID_UID

    companion object {
        /** Local port of a socket to the uid of the app that opened it. */
        val owners = ConcurrentHashMap<Int, Int>()
    }
}
