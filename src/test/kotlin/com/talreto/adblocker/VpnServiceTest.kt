/*
 * Drives AdBlockerVpnService without the UI: start sends the intent, startSentService plays the
 * system's part, and exchange writes raw IPv4/UDP DNS packets into the tunnel and reads the reply.
 * Tests cover answers built inside the tunnel for listed names, forwarding and caching of other
 * names, whitelist and blacklist precedence, per-app actions keyed by the socket owner's uid, and
 * counters that survive a stop from the notification and a fresh start. setUp clears the statics
 * and waits for the filter rules, so each test starts with rules loaded.
 */
package com.talreto.adblocker

import android.app.NotificationManager
import com.talreto.adblocker.model.AppFirewallAction
import com.talreto.adblocker.service.AdBlockerVpnService
import com.talreto.adblocker.stubs.ShadowSocketOwners
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    @Before
    fun setUp() {
        resetAppState()
        waitForRules()
    }

    /**
     * start only sends the intent; startSentService then builds the service from it and runs
     * onStartCommand.
     */
    private fun startProtection() = AdBlockerVpnService.start(app).let { startSentService() }

    @Test
    fun listedNamesAreAnsweredInsideTheTunnel() {
        val service = startProtection()
        val query = dnsQuery("doubleclick.net", id = 0x0A0B, clientPort = 41000)
        val a = exchange(query)
        // The reply keeps the query's id, 0x0A0B.
        assertEquals(0x0A0B, replyId(a))
        assertEquals("0.0.0.0", answer(a))
        // Addresses and ports swapped, and a header whose checksum sums to 0xFFFF.
        assertArrayEquals(query.copyOfRange(16, 20), a.copyOfRange(12, 16))
        assertArrayEquals(query.copyOfRange(12, 16), a.copyOfRange(16, 20))
        assertArrayEquals(query.copyOfRange(20, 22), a.copyOfRange(22, 24))
        assertArrayEquals(query.copyOfRange(22, 24), a.copyOfRange(20, 22))
        // Adds the header's ten 16-bit words, checksum included, and folds the carries back in; a
        // correct one's-complement checksum makes the total 0xFFFF.
        var sum = (0 until 20 step 2).sumOf { ((a[it].toInt() and 0xFF) shl 8) or (a[it + 1].toInt() and 0xFF) }
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        assertEquals(0xFFFF, sum)

        // An AAAA query (type 28) for a subdomain of a listed name ends with rdlength 16 and
        // sixteen zero bytes, so subdomains are blocked too.
        val aaaa = exchange(dnsQuery("ads.doubleclick.net", type = 28))
        assertEquals(listOf<Byte>(0, 16) + List<Byte>(16) { 0 }, aaaa.takeLast(18))
        // Type 65 is neither A nor AAAA, so a blocked name gets rcode 3 and no address.
        val other = exchange(dnsQuery("stats.doubleclick.net", type = 65))
        assertEquals(3, rcode(other))
        service.destroy()
    }

    @Test
    fun otherNamesAreForwardedAndCached() {
        val service = startProtection()
        val first = exchange(dnsQuery("news.example.org", id = 1))
        assertEquals(0, rcode(first))
        // An unlisted name comes back with rcode 0 and a real address.
        assertEquals("192.0.2.10", answer(first))
        // With the upstream out of reach, only the cache can answer, under the new query's id.
        val upstream = System.getProperty("d54.upstreamDns")
        System.setProperty("d54.upstreamDns", "127.0.0.1:9")
        try {
            val again = exchange(dnsQuery("news.example.org", id = 2))
            // The cached answer is sent under the new id, 2, not the id it was stored with.
            assertEquals(2, replyId(again))
            assertEquals("192.0.2.10", answer(again))
        } finally {
            System.setProperty("d54.upstreamDns", upstream)
        }
        service.destroy()
    }

    @Test
    fun whitelistWinsAndCustomBlacklistBlocks() {
        // doubleclick.net is in both lists and the whitelist lets it through, while blacklisting
        // example.org also blocks its subdomain mail.example.org.
        prefs.addToWhitelist("doubleclick.net")
        prefs.addToBlacklist("doubleclick.net")
        prefs.addToBlacklist("example.org")
        val service = startProtection()
        assertEquals("192.0.2.20", answer(exchange(dnsQuery("doubleclick.net"))))
        assertEquals("0.0.0.0", answer(exchange(dnsQuery("mail.example.org"))))
        service.destroy()
    }

    @Test
    fun appFirewallActionsFollowTheQueryOwner() {
        installApp("com.example.game", "Oyun", uid = 10100, launcher = false)
        installApp("com.example.browser", "Tarayıcı", uid = 10101, launcher = false)
        // Local ports map to uids, so queries from port 42000 belong to the game and those from
        // 42001 to the browser.
        ShadowSocketOwners.owners[42000] = 10100
        ShadowSocketOwners.owners[42001] = 10101
        prefs.setAppAction("com.example.game", AppFirewallAction.BLOCK_COMPLETELY)
        prefs.setAppAction("com.example.browser", AppFirewallAction.ALLOW_ALL)
        val service = startProtection()

        // BLOCK_COMPLETELY blocks even an unlisted name, while ALLOW_ALL lets the listed
        // doubleclick.net through.
        assertEquals("0.0.0.0", answer(exchange(dnsQuery("news.example.org", clientPort = 42000))))
        assertEquals("192.0.2.20", answer(exchange(dnsQuery("doubleclick.net", clientPort = 42001))))
        // Blocks are counted by app label; the browser's allowed query adds nothing.
        assertEquals(mapOf("Oyun" to 1), AdBlockerVpnService.statsState.value.appBlockedCounts)
        val logs = AdBlockerVpnService.logsList.value
        // The newest entry comes first.
        assertEquals(listOf("doubleclick.net", "news.example.org"), logs.map { it.domain })
        assertEquals(listOf("com.example.browser" to false, "com.example.game" to true), logs.map { it.packageName to it.isBlocked })
        service.destroy()
    }

    @Test
    fun countersPersistAndTheNotificationActionStops() {
        val service = startProtection()
        repeat(25) { exchange(dnsQuery("doubleclick.net", id = it)) }
        // Storage trails the live counters, hence the wait: after the 26th query the live total is
        // 26, but the stored blocked count is still 25.
        waitFor("25 stored queries") { prefs.totalQueryCount == 25L }
        exchange(dnsQuery("doubleclick.net"))
        waitFor("the 26th query") { AdBlockerVpnService.statsState.value.totalQueries == 26L }
        assertEquals(25L, prefs.totalBlockedCount)

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification has exactly one action, and delivering its saved intent acts as a tap
        // on it.
        val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
        service.deliver(stop)
        assertFalse(AdBlockerVpnService.isVpnRunning.value)
        // Stopping also clears isProtectionEnabled, so a boot or null-intent restart will not
        // resume protection; the stored counts reach 26.
        assertFalse(prefs.isProtectionEnabled)
        assertEquals(26L, prefs.totalQueryCount)
        assertEquals(26L, prefs.totalBlockedCount)
        service.destroy()

        AdBlockerVpnService.start(app)
        val next = startSentService()
        assertTrue(AdBlockerVpnService.isVpnRunning.value)
        // A fresh start loads the 26 stored queries into the live stats.
        assertEquals(26L, AdBlockerVpnService.statsState.value.totalQueries)
        next.destroy()
    }
}
