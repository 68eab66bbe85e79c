package com.talreto.adblocker.dns

import android.net.VpnService
import android.util.Log
import android.util.LruCache
import com.talreto.adblocker.model.DnsServerOption
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

class DnsProxy(
    private val vpnService: VpnService,
    private val getUpstreamDns: () -> DnsServerOption
) {
    /**
     * Holds at most 500 entries. Each value pairs the time it was stored with the response
     * payload.
     */
    private val cache = LruCache<String, Pair<Long, ByteArray>>(500)
    private val cacheTtlMs = 60_000L // 60 seconds local cache expiration

    /**
     * Forwards a DNS query payload to the upstream DNS server over a protected DatagramSocket.
     * Uses an LRU cache to minimize latency on repeated requests.
     * Returns the raw response DNS payload, or null on network timeout or failure.
     */
    fun forwardQuery(query: DnsPacket.ParsedDnsQuery): ByteArray? {
        // For example, "ads.example.com|1". Queries of different classes share a key.
        val cacheKey = "${query.qname}|${query.qtype}"
        
        // Check local cache
        val cachedPair = cache.get(cacheKey)
        if (cachedPair != null) {
            // Expired entries are bypassed, not removed. They stay until overwritten or evicted.
            if (System.currentTimeMillis() - cachedPair.first < cacheTtlMs) {
                // Copied so that patching the ID leaves the cached bytes unchanged.
                val responsePayload = cachedPair.second.copyOf()
                // Patch transaction ID to match the current query transaction ID
                if (responsePayload.size >= 2) {
                    // The response ID must equal the query's, or the client drops the reply.
                    responsePayload[0] = (query.transactionId.toInt() shr 8).toByte()
                    responsePayload[1] = (query.transactionId.toInt() and 0xFF).toByte()
                    return responsePayload
                }
            }
        }

        var datagramSocket: DatagramSocket? = null
        return try {
            datagramSocket = DatagramSocket()
            
            // Protect socket from VPN capture to avoid infinite route loops
            vpnService.protect(datagramSocket)
            datagramSocket.soTimeout = 2500 // 2.5 sec network wait timeout
            
            // Read on each query, so a new server selection applies to the next uncached lookup.
            val upstream = getUpstreamDns()
            // The system property d54.upstreamDns ("host:port") points lookups at a resolver of
            // the run's own in place of the chosen option's address and port.
            val override = System.getProperty("d54.upstreamDns")?.split(":")
            val dnsAddr = InetAddress.getByName(override?.get(0) ?: upstream.ipAddress)
            val reqPacket = DatagramPacket(query.rawDnsPayload, query.rawDnsPayload.size, dnsAddr, override?.get(1)?.toInt() ?: upstream.port)
            
            datagramSocket.send(reqPacket)
            
            // The response is cut at 1500 bytes if longer.
            val receiveBuf = ByteArray(1500)
            val resPacket = DatagramPacket(receiveBuf, receiveBuf.size)
            datagramSocket.receive(resPacket)
            
            val resPayload = receiveBuf.copyOf(resPacket.length)
            
            // Only cache responses that carry at least one answer record
            if (resPayload.size >= 8) {
                // ANCOUNT is at bytes 6 and 7. NXDOMAIN and empty answers are therefore never
                // cached.
                val anCountHigh = resPayload[6].toInt() and 0xFF
                val anCountLow = resPayload[7].toInt() and 0xFF
                val anCount = (anCountHigh shl 8) or anCountLow
                
                if (anCount > 0) {
                    cache.put(cacheKey, Pair(System.currentTimeMillis(), resPayload))
                }
            }
            
            resPayload
        } catch (e: Exception) {
            Log.w("DnsProxy", "Upstream DNS query error for ${query.qname}: ${e.message}")
            null
        } finally {
            try {
                datagramSocket?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    fun clearCache() {
        cache.evictAll()
    }
}
