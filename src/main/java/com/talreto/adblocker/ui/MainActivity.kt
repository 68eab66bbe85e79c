/*
 * Hosts the app's single Compose screen: five tabs wired to stored settings, the filter engine,
 * the app scanner and the VPN service's shared flows. onCreate builds PreferencesManager,
 * FilterEngine and AppScanner before setContent, because MainContent reads all three. It also asks
 * for the notification permission and starts a first app scan. Live VPN data (running flag, stats,
 * logs) comes from AdBlockerVpnService's flows. User choices are written to PreferencesManager and
 * then copied into remembered Compose state so the tabs recompose. Turning protection on passes
 * through the system VPN consent dialog when the platform asks for it.
 */
package com.talreto.adblocker.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.talreto.adblocker.data.PreferencesManager
import com.talreto.adblocker.filter.FilterEngine
import com.talreto.adblocker.model.AppFirewallAction
import com.talreto.adblocker.scanner.AppScanner
import com.talreto.adblocker.service.AdBlockerVpnService
import com.talreto.adblocker.ui.screens.HomeScreen
import com.talreto.adblocker.ui.screens.LogsScreen
import com.talreto.adblocker.ui.screens.RulesScreen
import com.talreto.adblocker.ui.screens.ScannerScreen
import com.talreto.adblocker.ui.screens.SettingsScreen
import com.talreto.adblocker.ui.theme.D54AdBlockerTheme
import com.talreto.adblocker.ui.theme.Slate900
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Set in onCreate. Touching any of these lateinit fields before that throws
     * UninitializedPropertyAccessException, so MainContent must only run after onCreate has
     * assigned them.
     */
    private lateinit var prefs: PreferencesManager
    private lateinit var filterEngine: FilterEngine
    internal lateinit var appScanner: AppScanner

    // Izin Launcher'lari
    private val vpnLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Consent was granted, so the service starts right away. On cancel or denial the
            // service is not started and only a toast is shown.
            startProtection()
        } else {
            Toast.makeText(this, "VPN izni verilmediği için koruma başlatılamadı.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The permission result is ignored, so refusing notifications does not stop protection from
     * being toggled.
     */
    private val notifLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* ignore */ }

    /**
     * The order matters here: the three fields are assigned first, because both the scan coroutine
     * and the composition launched by setContent read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferencesManager(this)
        filterEngine = FilterEngine.getInstance(this)
        appScanner = AppScanner(this)

        checkNotificationPermission()

        // The scan runs in lifecycleScope, so it is cancelled when the activity is destroyed. The
        // UI follows it through appScanner's isScanning and scanProgress flows.
        lifecycleScope.launch {
            appScanner.scanInstalledApps()
        }

        setContent {
            D54AdBlockerTheme {
                MainContent()
            }
        }
    }

    private fun checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older devices
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun toggleProtection() {
        // Reads a one-time snapshot of the flow, not a collected value, so the decision uses the
        // state at the moment of the tap.
        val isRunning = AdBlockerVpnService.isVpnRunning.value
        if (isRunning) {
            AdBlockerVpnService.stop(this)
        } else {
            // VpnService.prepare returns null when this app already holds VPN consent. Otherwise
            // it returns an intent for the system dialog, whose result lands in vpnLauncher.
            val vpnIntent = VpnService.prepare(this)
            if (vpnIntent != null) {
                vpnLauncher.launch(vpnIntent)
            } else {
                startProtection()
            }
        }
    }

    /**
     * Both paths end here: direct start after prepare returned null, and start after the consent
     * dialog returned RESULT_OK.
     */
    private fun startProtection() {
        AdBlockerVpnService.start(this)
    }

    @Composable
    fun MainContent() {
        // Tab index: 0 home, 1 scanner, 2 logs, 3 rules, 4 settings. It is held in remember, so it
        // survives recomposition.
        val selectedTab = remember { mutableIntStateOf(0) }
        val isRunning by AdBlockerVpnService.isVpnRunning.collectAsState()
        val stats by AdBlockerVpnService.statsState.collectAsState()
        val logs by AdBlockerVpnService.logsList.collectAsState()
        val rulesCount by filterEngine.rulesCount.collectAsState()

        val scannedApps by appScanner.scannedApps.collectAsState()
        val isScanning by appScanner.isScanning.collectAsState()
        val scanProgress by appScanner.scanProgress.collectAsState()
        val totalAdApps by appScanner.totalAdAppsCount.collectAsState()
        val totalHiddenApps by appScanner.totalHiddenAppsCount.collectAsState()

        // Each copy is read from prefs once, when first composed. It is refreshed only by the
        // callbacks below, each of which writes prefs first and then re-reads or assigns the
        // value.
        val blockedApps = remember { mutableStateOf(prefs.firewallBlockedApps) }
        val allowedApps = remember { mutableStateOf(prefs.firewallAllowedApps) }
        val whitelist = remember { mutableStateOf(prefs.customWhitelist) }
        val blacklist = remember { mutableStateOf(prefs.customBlacklist) }
        val selectedDns = remember { mutableStateOf(prefs.selectedDnsServer) }
        val autoStart = remember { mutableStateOf(prefs.autoStartOnBoot) }
        val silentNotif = remember { mutableStateOf(prefs.silentNotification) }

        // The log filter and search text are shared between the home tab, the logs tab and the
        // bottom bar, so jumps from home can preset what the logs tab shows.
        val logsFilterBlockedOnly = remember { mutableStateOf(false) }
        val logsSearchQuery = remember { mutableStateOf("") }

        Scaffold(
            bottomBar = {
                MainBottomBar(selectedTab, logsFilterBlockedOnly, logsSearchQuery)
            }
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .background(Slate900)
            ) {
                // The when has no else branch, so any index outside 0 to 4 draws an empty box.
                when (selectedTab.intValue) {
                    0 -> HomeScreen(
                        isRunning,
                        stats,
                        rulesCount,
                        logs,
                        { toggleProtection() },
                        { filterBlockedOnly ->
                            logsFilterBlockedOnly.value = filterBlockedOnly
                            // The search text is cleared so that an earlier app-name search does
                            // not narrow the list after a stats tap.
                            logsSearchQuery.value = ""
                            // Switching to index 2 shows LogsScreen with the filter just set.
                            selectedTab.intValue = 2
                        },
                        { selectedTab.intValue = 3 },
                        { appName ->
                            logsFilterBlockedOnly.value = false
                            // For example, tapping an app named "Foo" sets the query to "Foo",
                            // turns off blocked-only and opens the logs tab filtered to that name.
                            logsSearchQuery.value = appName
                            selectedTab.intValue = 2
                        }
                    )
                    1 -> ScannerScreen(
                        scannedApps,
                        isScanning,
                        scanProgress,
                        totalAdApps,
                        totalHiddenApps,
                        blockedApps.value,
                        allowedApps.value,
                        {
                            // A rescan triggered from the scanner tab runs in the same
                            // lifecycleScope as the startup scan.
                            lifecycleScope.launch {
                                appScanner.scanInstalledApps()
                            }
                        },
                        { pkg, act ->
                            prefs.setAppAction(pkg, act)
                            // Both sets are re-read after every change rather than patching one of
                            // them, so the screen shows exactly what prefs stored for that
                            // package.
                            blockedApps.value = prefs.firewallBlockedApps
                            allowedApps.value = prefs.firewallAllowedApps
                            // The when is exhaustive over the three AppFirewallAction values, so a
                            // new action would need a branch here before this compiles.
                            val msg = when (act) {
                                AppFirewallAction.BLOCK_COMPLETELY -> "İnterneti tamamen kesildi (Bloke)"
                                AppFirewallAction.ALLOW_ALL -> "İzin verildi"
                                AppFirewallAction.FILTER_ADS -> "Reklamları engelleniyor"
                            }
                            Toast.makeText(this@MainActivity, "$pkg: $msg", Toast.LENGTH_SHORT).show()
                        }
                    )
                    // The search text is passed as an initial value, so LogsScreen gets the query
                    // set by the home tab each time it is composed.
                    2 -> LogsScreen(
                        logs = logs,
                        filterBlockedOnly = logsFilterBlockedOnly.value,
                        initialSearchQuery = logsSearchQuery.value,
                        onWhitelistDomain = { 
                            prefs.addToWhitelist(it)
                            whitelist.value = prefs.customWhitelist
                            Toast.makeText(this@MainActivity, "$it beyaz listeye eklendi", Toast.LENGTH_SHORT).show()
                        },
                        onBlacklistDomain = { 
                            prefs.addToBlacklist(it)
                            blacklist.value = prefs.customBlacklist
                            Toast.makeText(this@MainActivity, "$it kara listeye eklendi", Toast.LENGTH_SHORT).show()
                        },
                        onSetAppAction = { pkg, act ->
                            prefs.setAppAction(pkg, act)
                            blockedApps.value = prefs.firewallBlockedApps
                            allowedApps.value = prefs.firewallAllowedApps
                            val msg = when (act) {
                                // This handler matches the scanner tab's one, apart from the toast
                                // text for BLOCK_COMPLETELY.
                                AppFirewallAction.BLOCK_COMPLETELY -> "İnterneti kesildi"
                                AppFirewallAction.ALLOW_ALL -> "İzin verildi"
                                AppFirewallAction.FILTER_ADS -> "Reklamları engelleniyor"
                            }
                            Toast.makeText(this@MainActivity, "$pkg: $msg", Toast.LENGTH_SHORT).show()
                        },
                        onUninstallApp = { pkg ->
                            try {
                                // ACTION_DELETE with a package: URI asks the system to show its
                                // uninstall dialog for that package. Its outcome is not reported
                                // back here.
                                val intent = Intent(Intent.ACTION_DELETE).apply {
                                    data = Uri.parse("package:$pkg")
                                }
                                startActivity(intent)
                            } catch (e: Exception) {
                                // If the intent cannot be started, the exception message is shown
                                // in a toast instead of crashing.
                                Toast.makeText(this@MainActivity, "Kaldırma başlatılamadı: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                    // Each rules callback changes prefs and then re-reads the matching list, so
                    // adds and removals appear at once on this tab.
                    3 -> RulesScreen(
                        rulesCount,
                        whitelist.value,
                        blacklist.value,
                        { prefs.addToWhitelist(it); whitelist.value = prefs.customWhitelist },
                        { prefs.removeFromWhitelist(it); whitelist.value = prefs.customWhitelist },
                        { prefs.addToBlacklist(it); blacklist.value = prefs.customBlacklist },
                        { prefs.removeFromBlacklist(it); blacklist.value = prefs.customBlacklist }
                    )
                    4 -> SettingsScreen(
                        selectedDns.value,
                        autoStart.value,
                        silentNotif.value,
                        { prefs.selectedDnsServer = it; selectedDns.value = it },
                        { prefs.autoStartOnBoot = it; autoStart.value = it },
                        { prefs.silentNotification = it; silentNotif.value = it },
                        { 
                            // Both the stored counters and the service's in-memory live stats are
                            // reset, so neither keeps feeding old totals to the home tab.
                            prefs.resetStats()
                            AdBlockerVpnService.resetLiveStats()
                            Toast.makeText(this@MainActivity, "İstatistikler sıfırlandı", Toast.LENGTH_SHORT).show()
                        }
                    )
                }
            }
        }
    }
}
