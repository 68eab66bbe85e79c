/*
 * Installs packages whose activities, services, receivers or APK entries carry ad and tracker SDK
 * class names, then reads the scanner's results from activity.appScanner's state flows and from
 * the rendered labels. scanned polls until the scan is over and has results, then lets Compose
 * settle, so assertions see the final list. The second test sets a firewall action from a result
 * card and rescans to pick up a package installed afterwards.
 */
package com.talreto.adblocker

import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talreto.adblocker.model.AppFirewallAction
import com.talreto.adblocker.model.AppRiskLevel
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class ScannerScreenTest : AppUiTest() {
    /**
     * Only the class name is set, so detection must rest on component names alone; receivers reuse
     * the same helper.
     */
    private fun components(vararg names: String): Array<ActivityInfo> = names.map { ActivityInfo().apply { name = it } }.toTypedArray()

    private fun scanned() = run {
        // The main looper is idled between checks so the scan's posted updates can land.
        waitFor("the scan") { !activity.appScanner.isScanning.value && activity.appScanner.scannedApps.value.isNotEmpty() }
        compose.waitForIdle()
        activity.appScanner.scannedApps.value
    }

    @Test
    fun findsAdSdksTrackersAndHiddenApps() {
        installApp("com.example.medium", "Bir Haber") { activities = components("com.google.android.gms.ads.AdActivity") }
        installApp("com.example.high", "Cok Reklam") {
            activities = components("com.applovin.adview.AppLovinFullscreenActivity", "com.unity3d.ads.adunit.AdUnitActivity")
            services = arrayOf(android.content.pm.ServiceInfo().apply { name = "com.ironsource.sdk.service.Service" })
        }
        installApp("com.example.tracker", "Dost Olcer") { receivers = components("com.appsflyer.SingleInstallBroadcastReceiver") }
        // With no launcher intent filter, this package is expected at HIGH as a hidden app.
        installApp("com.example.hidden", "Gizli Servis", launcher = false)
        installApp("com.example.clean", "Temiz Not")
        // FLAG_SYSTEM: this package is absent from the expected results, so system apps are left
        // out.
        installApp("com.example.system", "Sistem", flags = ApplicationInfo.FLAG_SYSTEM)
        val apk = File.createTempFile("unity", ".apk")
        // The APK holds only a zip entry named after a Unity Ads class and declares no components,
        // so its MEDIUM rating must come from reading the archive at sourceDir.
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("com/unity3d/ads/UnityAds.class")) }
        installApp("com.example.unity", "Ekran Oyunu") { applicationInfo!!.sourceDir = apk.path }
        launch()
        tab("Tarayıcı")

        // Three ad SDKs give HIGH, one gives MEDIUM and a tracker alone gives LOW; the list also
        // fixes the order, HIGH down to CLEAN.
        assertEquals(
            listOf(
                "com.example.high" to AppRiskLevel.HIGH, "com.example.hidden" to AppRiskLevel.HIGH,
                "com.example.medium" to AppRiskLevel.MEDIUM, "com.example.tracker" to AppRiskLevel.LOW,
                "com.example.unity" to AppRiskLevel.MEDIUM, "com.example.clean" to AppRiskLevel.CLEAN
            ),
            scanned().map { it.packageName to it.riskLevel }
        )
        for (shown in listOf(
            "Reklam SDK: Google AdMob", "Reklam SDK: AppLovin, Unity Ads, IronSource", "İzleyici: AppsFlyer",
            "Reklam SDK: Unity Ads", "Gizli uygulama (başlatıcıda simgesi yok)", "Temiz"
        )) compose.onNodeWithText(shown).assertIsDisplayed()
    }

    @Test
    fun setsAnAppsActionAndRescans() {
        installApp("com.example.clean", "Temiz Not")
        launch()
        tab("Tarayıcı")
        scanned()
        // Only one app is installed, so exactly one Tamamen Engelle button exists.
        compose.onNodeWithText("Tamamen Engelle").performClick()
        assertEquals(AppFirewallAction.BLOCK_COMPLETELY, prefs.getAppAction("com.example.clean"))
        assertEquals("com.example.clean: İnterneti tamamen kesildi (Bloke)", ShadowToast.getTextOfLatestToast())

        installApp("com.example.later", "Sonra Gelen")
        compose.onNodeWithText("Yeniden Tara").performClick()
        // Yeniden Tara must find the package installed after the first scan; the wait ends once
        // both apps are listed.
        waitFor("the rescan") { activity.appScanner.scannedApps.value.size == 2 }
        compose.onNodeWithText("Sonra Gelen").assertIsDisplayed()
    }
}
