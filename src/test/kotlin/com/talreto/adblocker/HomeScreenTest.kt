package com.talreto.adblocker

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talreto.adblocker.model.AppFirewallAction
import com.talreto.adblocker.service.AdBlockerVpnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

class HomeScreenTest : AppUiTest() {
    @Test
    fun powerButtonAsksForConsentThenStartsAndStops() {
        val consent = Intent("android.net.vpn.PREPARE")
        ShadowVpnService.setPrepareResult(consent)
        launch()
        compose.onNodeWithContentDescription("Korumayı Başlat").performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("VPN izni verilmediği için koruma başlatılamadı.", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithContentDescription("Korumayı Başlat").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(consent, request)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        val service = startSentService()
        compose.onNodeWithText("KORUMA AKTİF").assertIsDisplayed()

        compose.onNodeWithContentDescription("Korumayı Durdur").performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(AdBlockerVpnService.ACTION_STOP, stop.action)
        service.deliver(stop)
        compose.onNodeWithText("KORUMA KAPALI").assertIsDisplayed()
        service.destroy()
    }

    @Test
    fun shortcutsOpenTheirTabsWithTheServiceCounts() {
        prefs.setAppAction("com.example.game", AppFirewallAction.BLOCK_COMPLETELY)
        val service = startWithThreeQueries()
        waitFor("three queries") { AdBlockerVpnService.statsState.value.totalQueries == 3L }
        compose.waitForIdle()
        for (shown in listOf("3", "2", "%66", "0.3 MB", "1 engellendi")) compose.onNodeWithText(shown).assertIsDisplayed()

        compose.onNodeWithText("Engellenen").performClick()
        compose.onNode(isToggleable()).assertIsOn()
        compose.onNodeWithText("2 kayıt").assertIsDisplayed()
        // The bar's Logs tab shows every entry again.
        tab("Kayıtlar")
        compose.onNodeWithText("3 kayıt").assertIsDisplayed()

        tab("Ana Sayfa")
        compose.onNodeWithText("Engelleme Kuralı").performClick()
        compose.onNodeWithText("Filtre Kuralları").assertIsDisplayed()

        tab("Ana Sayfa")
        compose.onNodeWithText("Oyun").performClick()
        compose.onNode(hasSetTextAction()).assert(hasText("Oyun"))
        compose.onNodeWithText("1 kayıt").assertIsDisplayed()
        compose.onNodeWithText("news.example.org").assertIsDisplayed()
        service.destroy()
    }
}
