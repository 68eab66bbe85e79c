/*
 * Stand-in for the VPN interface (a device), which the JVM does not have. establish() of
 * ShadowVpnBuilder opens one: the app's side is a loopback UDP socket connected to the device's
 * other side, so each read and write of the descriptor carries one IPv4 packet. The run or test
 * holds the other side (TunnelDevice.peer) and writes the packets that apps would send and reads
 * the replies.
 */
package com.talreto.adblocker.stubs

import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

class TunnelDevice private constructor(
    private val appSide: DatagramChannel,
    val peer: DatagramChannel,
    private val descriptor: FileDescriptor
) : ParcelFileDescriptor(descriptor) {

    override fun getFileDescriptor(): FileDescriptor = descriptor

    /** Like a tun device's close, it wakes a reader blocked on the interface (an empty read). */
    override fun close() {
        if (!appSide.isOpen) return
        peer.write(ByteBuffer.allocate(0))
        Thread.sleep(50)
        appSide.close()
        peer.close()
    }

    companion object {
        /** The device side of the newest interface; null until the service establishes one. */
        @Volatile
        var current: TunnelDevice? = null
            private set

        fun open(): TunnelDevice {
            val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
            val app = DatagramChannel.open().bind(loopback)
            val device = DatagramChannel.open().bind(loopback)
            app.connect(device.localAddress)
            device.connect(app.localAddress)
            return TunnelDevice(app, device, descriptorOf(app)).also { current = it }
        }

        // Needs --add-opens java.base/sun.nio.ch=ALL-UNNAMED.
        private fun descriptorOf(channel: DatagramChannel): FileDescriptor =
            channel.javaClass.getDeclaredField("fd").apply { isAccessible = true }.get(channel) as FileDescriptor
    }
}
