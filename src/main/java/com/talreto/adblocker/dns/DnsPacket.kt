package com.talreto.adblocker.dns

import java.nio.ByteBuffer
import kotlin.text.Charsets

object DnsPacket {
    const val TYPE_A = 1
    const val TYPE_AAAA = 28
    const val TYPE_HTTPS = 65

    /**
     * Represents a parsed DNS query extracted from an IP packet.
     */
    class ParsedDnsQuery(
        val transactionId: Short,
        val qname: String,
        val qtype: Int,
        val qclass: Int,
        val questionBytes: ByteArray,
        val clientIp: ByteArray,
        val clientPort: Int,
        val serverIp: ByteArray,
        val serverPort: Int,
        val rawDnsPayload: ByteArray
    )

    /**
     * Parses a raw IPv4/UDP packet containing a DNS query.
     * Returns null if the packet is not a valid UDP/DNS query packet.
     */
    fun parseQuery(packet: ByteArray, length: Int): ParsedDnsQuery? {
        /**
         * 20-byte IPv4 header without options plus the 8-byte UDP header.
         */
        if (length < 28) return null // minimum size: 20 (IP) + 8 (UDP)

        val versionAndIhl = packet[0].toInt() and 0xFF
        val version = versionAndIhl shr 4
        if (version != 4) return null // only IPv4 supported

        /**
         * IHL counts 32-bit words. For example, 0x45 gives 5 * 4 = 20 bytes, and the next check
         * then needs 20 + 8 + 12 = 40 bytes.
         */
        val ihlBytes = (versionAndIhl and 0x0F) * 4
        if (length < ihlBytes + 8 + 12) return null // must have IP + UDP + DNS header bytes

        val protocol = packet[9].toInt() and 0xFF
        if (protocol != 17) return null // only UDP allowed for DNS queries

        /**
         * Source and destination of the query. They are swapped when a reply is built.
         */
        val clientIp = packet.copyOfRange(12, 16)
        val serverIp = packet.copyOfRange(16, 20)

        val clientPort = ((packet[ihlBytes].toInt() and 0xFF) shl 8) or (packet[ihlBytes + 1].toInt() and 0xFF)
        val serverPort = ((packet[ihlBytes + 2].toInt() and 0xFF) shl 8) or (packet[ihlBytes + 3].toInt() and 0xFF)

        /**
         * Only the destination port is checked. A query to any address on port 53 matches.
         */
        if (serverPort != 53) return null // not a DNS query on port 53

        /**
         * The UDP length includes its 8-byte header. For example, 45 leaves 37 bytes of DNS. Bytes
         * beyond it in the packet are ignored.
         */
        val udpTotalLength = ((packet[ihlBytes + 4].toInt() and 0xFF) shl 8) or (packet[ihlBytes + 5].toInt() and 0xFF)
        val dnsStart = ihlBytes + 8
        val dnsLength = udpTotalLength - 8

        if (dnsLength < 12 || dnsStart + dnsLength > length) return null

        val dnsPayload = packet.copyOfRange(dnsStart, dnsStart + dnsLength)
        val dnsBuffer = ByteBuffer.wrap(dnsPayload)

        /**
         * The 12-byte DNS header: ID, flags, then four 16-bit counts.
         */
        val txId = dnsBuffer.getShort()
        val flags = dnsBuffer.getShort().toInt() and 0xFFFF
        /**
         * The QR bit is set only in responses.
         */
        val isResponse = (flags and 0x8000) != 0
        if (isResponse) return null // this is a response packet, not a query

        val qdcount = dnsBuffer.getShort().toInt() and 0xFFFF
        if (qdcount < 1) return null // must contain at least one question

        dnsBuffer.getShort() // skip AN count
        dnsBuffer.getShort() // skip NS count
        dnsBuffer.getShort() // skip Additional count

        /**
         * Always 12 here, which is the offset the 0xC00C pointer in blocked answers relies on.
         */
        val questionStart = dnsBuffer.position()

        // Parse the qname domain labels
        val qnameBuilder = StringBuilder()
        /**
         * Reads length-prefixed labels up to the zero byte. Only the first question is parsed, and
         * any further questions are left out of questionBytes.
         */
        if (!dnsBuffer.hasRemaining()) return null
        var labelLen = dnsBuffer.get().toInt() and 0xFF
        while (labelLen > 0) {
            if (dnsBuffer.remaining() < labelLen) return null
            val labelBytes = ByteArray(labelLen)
            dnsBuffer.get(labelBytes)
            if (qnameBuilder.isNotEmpty()) qnameBuilder.append('.')
            qnameBuilder.append(String(labelBytes, Charsets.US_ASCII))
            // Another byte is needed for the next length or the terminating zero.
            if (!dnsBuffer.hasRemaining()) return null
            labelLen = dnsBuffer.get().toInt() and 0xFF
        }

        /**
         * QTYPE and QCLASS take two bytes each.
         */
        if (dnsBuffer.remaining() < 4) return null
        val qtype = dnsBuffer.getShort().toInt() and 0xFFFF
        val qclass = dnsBuffer.getShort().toInt() and 0xFFFF

        val questionEnd = dnsBuffer.position()
        /**
         * The encoded name, terminator, type and class, copied verbatim into blocked responses.
         */
        val questionBytes = dnsPayload.copyOfRange(questionStart, questionEnd)

        return ParsedDnsQuery(
            transactionId = txId,
            qname = qnameBuilder.toString().lowercase(),
            qtype = qtype,
            qclass = qclass,
            questionBytes = questionBytes,
            clientIp = clientIp,
            clientPort = clientPort,
            serverIp = serverIp,
            serverPort = serverPort,
            rawDnsPayload = dnsPayload
        )
    }

    /**
     * Builds a valid raw DNS response IP packet containing A=0.0.0.0 or AAAA=:: sinkhole for blocked domains,
     * or NXDOMAIN for other query types.
     */
    fun buildBlockedResponse(query: ParsedDnsQuery): ByteArray {
        val dnsResponseBuffer = ByteBuffer.allocate(512) // reasonably sized DNS answer buffer
        dnsResponseBuffer.putShort(query.transactionId)
        
        if (query.qtype == TYPE_A) {
            // Flags: Standard response, no error, non-authoritative, recursion desired, recursion available
            val flags: Short = 0x8180.toShort()
            // 0x8180 sets QR, RD and RA, with RCODE 0.
            dnsResponseBuffer.putShort(flags)
            dnsResponseBuffer.putShort(1) // QDCOUNT
            dnsResponseBuffer.putShort(1) // ANCOUNT
            dnsResponseBuffer.putShort(0) // NSCOUNT
            dnsResponseBuffer.putShort(0) // ARCOUNT
            
            // Echoes the question so that the client can match the answer to its query.
            dnsResponseBuffer.put(query.questionBytes)

            // Answer Section: Pointer to qname label (offset 12 -> 0xC00C)
            dnsResponseBuffer.putShort(0xC00C.toShort())
            dnsResponseBuffer.putShort(1) // TYPE A
            dnsResponseBuffer.putShort(1) // CLASS IN
            dnsResponseBuffer.putInt(300) // 5 minute TTL
            dnsResponseBuffer.putShort(4) // RDLENGTH
            dnsResponseBuffer.put(byteArrayOf(0, 0, 0, 0)) // IP address 0.0.0.0
        } else if (query.qtype == TYPE_AAAA) {
            val flags: Short = 0x8180.toShort()
            dnsResponseBuffer.putShort(flags)
            dnsResponseBuffer.putShort(1) // QDCOUNT
            dnsResponseBuffer.putShort(1) // ANCOUNT
            dnsResponseBuffer.putShort(0) // NSCOUNT
            dnsResponseBuffer.putShort(0) // ARCOUNT
            
            dnsResponseBuffer.put(query.questionBytes)

            dnsResponseBuffer.putShort(0xC00C.toShort())
            dnsResponseBuffer.putShort(28) // TYPE AAAA
            dnsResponseBuffer.putShort(1) // CLASS IN
            dnsResponseBuffer.putInt(300) // 5 minutes TTL
            dnsResponseBuffer.putShort(16) // RDLENGTH
            dnsResponseBuffer.put(ByteArray(16)) // IP address :: (all 0s)
        } else {
            // Unsupported query type or generic blocking -> return NXDOMAIN (RCODE 3)
            val flags: Short = (0x8183.toShort())
            dnsResponseBuffer.putShort(flags)
            dnsResponseBuffer.putShort(1) // QDCOUNT
            dnsResponseBuffer.putShort(0) // ANCOUNT
            dnsResponseBuffer.putShort(0) // NSCOUNT
            dnsResponseBuffer.putShort(0) // ARCOUNT
            dnsResponseBuffer.put(query.questionBytes)
        }

        // Keeps only the bytes actually written, not the whole 512.
        val dnsPayload = dnsResponseBuffer.array().copyOf(dnsResponseBuffer.position())
        // Source and destination are swapped, so the reply appears to come from the server the
        // client asked.
        return wrapInIpUdp(dnsPayload, query.serverIp, query.serverPort, query.clientIp, query.clientPort)
    }

    /**
     * Builds a raw IP/UDP packet from an actual upstream DNS UDP response payload, routing it back to the client.
     */
    fun buildForwardedResponse(dnsPayload: ByteArray, clientIp: ByteArray, clientPort: Int, serverIp: ByteArray, serverPort: Int): ByteArray {
        // The parameter order differs from wrapInIpUdp: the server is passed as the source.
        return wrapInIpUdp(dnsPayload, serverIp, serverPort, clientIp, clientPort)
    }

    /**
     * Always builds a 20-byte header without options, ID 0 and TTL 64. UDP length is payload + 8,
     * and total length is payload + 28. For example, 40 DNS bytes give 68.
     */
    private fun wrapInIpUdp(dnsPayload: ByteArray, srcIp: ByteArray, srcPort: Int, dstIp: ByteArray, dstPort: Int): ByteArray {
        val ipHeaderLen = 20
        val udpHeaderLen = 8
        val totalLen = ipHeaderLen + udpHeaderLen + dnsPayload.size
        
        val packet = ByteArray(totalLen)
        val buffer = ByteBuffer.wrap(packet)
        
        // Write IP header
        buffer.put(0x45.toByte()) // Version = 4, IHL = 5 (20 bytes)
        buffer.put(0x00.toByte()) // TOS
        buffer.putShort(totalLen.toShort()) // Total Length
        buffer.putShort(0.toShort()) // Identification
        buffer.putShort(0x4000.toShort()) // Flags (Don't Fragment) + Fragment Offset
        buffer.put(64.toByte()) // TTL
        buffer.put(17.toByte()) // Protocol (UDP)
        // Must be zero while the checksum is summed over the header.
        buffer.putShort(0.toShort()) // Header Checksum placeholder
        buffer.put(srcIp) // Source IP
        buffer.put(dstIp) // Destination IP
        
        // Calculate IP Header Checksum
        val ipChecksum = computeIpChecksum(packet, 0, ipHeaderLen)
        // Stored big-endian at header bytes 10 and 11.
        packet[10] = (ipChecksum shr 8).toByte()
        packet[11] = (ipChecksum and 0xFF).toByte()
        
        // Write UDP header
        buffer.position(ipHeaderLen)
        buffer.putShort(srcPort.toShort()) // Source Port
        buffer.putShort(dstPort.toShort()) // Destination Port
        buffer.putShort((udpHeaderLen + dnsPayload.size).toShort()) // UDP Length
        buffer.putShort(0.toShort()) // UDP Checksum placeholder (0 is valid for IPv4 UDP)
        
        // Write DNS Payload
        buffer.put(dnsPayload)
        
        return packet
    }

    /**
     * The one's-complement sum of 16-bit big-endian words, which needs an even length (20 here).
     * Carries are folded back in. For example, 0x12345 folds to 0x2346 and inverts to 0xDCB9.
     */
    private fun computeIpChecksum(data: ByteArray, offset: Int, length: Int): Int {
        var sum = 0
        var i = offset
        while (i < offset + length) {
            val word = ((data[i].toInt() and 0xFF) shl 8) or (data[i + 1].toInt() and 0xFF)
            sum += word
            i += 2
        }
        while (sum shr 16 > 0) {
            sum = (sum and 0xFFFF) + (sum shr 16)
        }
        return (sum.inv() and 0xFFFF)
    }
}
