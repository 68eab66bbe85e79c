package com.talreto.adblocker

import com.talreto.adblocker.dns.DnsPacket
import org.junit.Assert.assertNull
import org.junit.Test

class DnsPacketTest {
    @Test
    fun ignoresWhatIsNotAWholeDnsQuery() {
        val good = dnsQuery("example.com")
        fun changed(index: Int, value: Int) = good.copyOf().also { it[index] = value.toByte() }
        val ignored = mapOf(
            "IPv6" to changed(0, 0x60),
            "TCP" to changed(9, 6),
            "port 54" to changed(23, 54),
            "a response" to changed(30, 0x81),
            "no question" to changed(33, 0),
            "a label past the end" to changed(40, 60)
        )
        for ((what, packet) in ignored) assertNull(what, DnsPacket.parseQuery(packet, packet.size))
        assertNull("cut short", DnsPacket.parseQuery(good, good.size - 3))
    }
}
