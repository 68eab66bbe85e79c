/*
 * Exercises the Ayarlar tab: the DNS server dialog, the statistics reset dialog, the silent
 * notification switch and the battery optimisation button. It also covers restarts driven by
 * stored preferences: the boot broadcast, and a service start with a null intent. Both dialogs are
 * tried cancelled and then confirmed, to show that İptal leaves stored values alone.
 */
package com.talreto.adblocker

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talreto.adblocker.model.DnsServerOption
import com.talreto.adblocker.service.AdBlockerVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class SettingsScreenTest : AppUiTest() {
    @Test
    fun dnsDialogChoosesOrKeepsTheServer() {
        launch()
        tab("Ayarlar")
        compose.onNodeWithText("DNS Sunucusu").performClick()
        compose.onNodeWithText("İptal").performClick()
        // Fresh preferences give CLOUDFLARE, and cancelling keeps it.
        assertEquals(DnsServerOption.CLOUDFLARE, prefs.selectedDnsServer)
        compose.onNodeWithText("DNS Sunucusu").performClick()
        compose.onNodeWithText("Quad9 (9.9.9.9)").performClick()
        assertEquals(DnsServerOption.QUAD9, prefs.selectedDnsServer)
        // Picking an option closes the dialog, since its title is gone, and the row then shows the
        // new server.
        compose.onNodeWithText("DNS Sunucusu Seçin").assertDoesNotExist()
        compose.onNodeWithText("Quad9 (9.9.9.9)").assertIsDisplayed()
    }

    @Test
    fun resetDialogClearsStoredAndLiveCounters() {
        // Ten stored queries before launch plus one tunnel query make the live total 11, so the
        // live stats start from the stored counts.
        prefs.addStats(4, 10)
        launch()
        val service = startProtection()
        exchange(dnsQuery("doubleclick.net"))
        waitFor("the query") { AdBlockerVpnService.statsState.value.totalQueries == 11L }
        tab("Ayarlar")
        compose.onNodeWithText("İstatistikleri sıfırla").performClick()
        // Cancelling leaves the stored 10 and the live 11 as they were.
        compose.onNodeWithText("İptal").performClick()
        assertEquals(10L, prefs.totalQueryCount)
        assertEquals(11L, AdBlockerVpnService.statsState.value.totalQueries)
        compose.onNodeWithText("İstatistikleri sıfırla").performClick()
        compose.onNodeWithText("Sıfırla").performClick()
        // Confirming zeroes both stored counters and both live ones.
        assertEquals(0L to 0L, prefs.totalQueryCount to prefs.totalBlockedCount)
        val live = AdBlockerVpnService.statsState.value
        assertEquals(0L to 0L, live.totalQueries to live.blockedQueries)
        service.destroy()
    }

    @Test
    fun silentSwitchDecidesTheNotification() {
        launch()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each call starts protection, reads the group of the single notification posted, then
        // destroys the service, so the next call again sees one notification.
        fun silentWhileRunning(): Boolean {
            val service = startProtection()
            val silent = notifications.allNotifications.single().group == "silent"
            service.destroy()
            return silent
        }
        // The silent group is used by default.
        assertEquals(true, silentWhileRunning())
        tab("Ayarlar")
        // Index 1 is assumed to be the silent switch, so this depends on the order of the switches
        // on the tab.
        compose.onAllNodes(isToggleable())[1].performClick()
        // startProtection clicks the power button, which is on Ana Sayfa.
        tab("Ana Sayfa")
        assertEquals(false, silentWhileRunning())
    }

    @Test
    fun bootAndStickyRestartResumeOnlyWhatWasLeftOn() {
        // Only autoStart with protection left on may send ACTION_START. Each pass takes the next
        // started service, so a pass cannot see an earlier pass's intent.
        for ((autoStart, leftOn) in listOf(true to true, true to false, false to true)) {
            prefs.autoStartOnBoot = autoStart
            prefs.isProtectionEnabled = leftOn
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            // Idling the main looper lets the boot receiver run before the check.
            ShadowLooper.idleMainLooper()
            val started = shadowOf(app).nextStartedService
            assertEquals("auto start $autoStart, left on $leftOn", autoStart && leftOn, started?.action == AdBlockerVpnService.ACTION_START)
        }
        // No extra service start may be left queued after the three broadcasts.
        assertNull(shadowOf(app).nextStartedService)
        for (leftOn in listOf(false, true)) {
            prefs.isProtectionEnabled = leftOn
            // A null intent is the case of a system restart; the service should come up only when
            // protection was left enabled.
            val service = Robolectric.buildService(AdBlockerVpnService::class.java, null).create().startCommand(0, 1)
            assertEquals(leftOn, AdBlockerVpnService.isVpnRunning.value)
            service.destroy()
        }
    }

    @Test
    fun batteryButtonRequestsTheExemption() {
        launch()
        tab("Ayarlar")
        compose.onNodeWithText("Pil optimizasyonunu kapat").performClick()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
        // The request names the app's own package in a package: URI.
        assertEquals("package:com.talreto.adblocker", request.dataString)
    }
}
