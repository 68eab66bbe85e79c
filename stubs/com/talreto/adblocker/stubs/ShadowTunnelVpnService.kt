/*
 * Stand-in for VpnService.protect(DatagramSocket) (Robolectric shadow): the JVM has no routes to
 * keep the socket out of, so it answers true. Robolectric's own ShadowVpnService still answers
 * prepare().
 */
package com.talreto.adblocker.stubs

import android.net.VpnService
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

@Implements(VpnService::class)
class ShadowTunnelVpnService : ShadowVpnService() {
    @Implementation
    fun protect(socket: DatagramSocket): Boolean = true
}
