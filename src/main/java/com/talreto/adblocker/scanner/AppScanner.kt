/*
 * Scans installed packages on the IO dispatcher and marks ad SDKs, tracker SDKs and apps with no
 * launcher entry. It grades each app into a risk level and publishes the results through read-only
 * StateFlows. scanInstalledApps drives the pass: for each package it matches declared component
 * names with detectAdSdks and detectTrackers. It calls deepInspectApk, which reads entry paths
 * from the APK file, only when no ad SDK turned up among the components. The app list and the
 * totals are replaced only after the loop and the sort finish, while scanProgress updates during
 * the loop.
 */
package com.talreto.adblocker.scanner

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.talreto.adblocker.model.AppRiskLevel
import com.talreto.adblocker.model.ScannedApp
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class AppScanner(private val context: Context) {

    private val packageManager: PackageManager = context.packageManager

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    /**
     * Fraction of the package list walked so far, from 0f at the start of a scan to 1f at the end.
     */
    private val _scanProgress = MutableStateFlow(0f)
    val scanProgress: StateFlow<Float> = _scanProgress.asStateFlow()

    private val _scannedApps = MutableStateFlow<List<ScannedApp>>(emptyList())
    val scannedApps: StateFlow<List<ScannedApp>> = _scannedApps.asStateFlow()

    /**
     * Number of apps in the last completed scan with at least one ad SDK match, from either the
     * component names or the APK entries.
     */
    private val _totalAdAppsCount = MutableStateFlow(0)
    val totalAdAppsCount: StateFlow<Int> = _totalAdAppsCount.asStateFlow()

    private val _totalHiddenAppsCount = MutableStateFlow(0)
    val totalHiddenAppsCount: StateFlow<Int> = _totalHiddenAppsCount.asStateFlow()

    /**
     * Preinstalled system apps are included only when includeSystemApps is true, but system apps
     * that have received an update are always scanned. Runs on Dispatchers.IO because the package
     * query and the APK zip reads block.
     */
    suspend fun scanInstalledApps(includeSystemApps: Boolean = false): List<ScannedApp> = withContext(Dispatchers.IO) {
        _isScanning.value = true
        _scanProgress.value = 0f

        // Without these flags the activities, services, receivers and providers arrays come back
        // null, and both detectors would find nothing.
        val flags = PackageManager.GET_ACTIVITIES or
                PackageManager.GET_SERVICES or
                PackageManager.GET_RECEIVERS or
                PackageManager.GET_PROVIDERS

        val installedPackages: List<PackageInfo> = try {
            // API 33 and later take a PackageInfoFlags object; older releases only offer the int
            // overload, which is deprecated.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getInstalledPackages(
                    PackageManager.PackageInfoFlags.of(flags.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstalledPackages(flags)
            }
        } catch (e: Exception) {
            // A failed query is logged and treated as no packages, so the scan returns an empty
            // list and progress ends at 1f.
            Log.e("AppScanner", "Error getting packages", e)
            emptyList()
        }

        val resultList = mutableListOf<ScannedApp>()
        val totalPackages = installedPackages.size
        var count = 0
        var tempAdAppsCount = 0
        var tempHiddenAppsCount = 0

        for (pkgInfo in installedPackages) {
            // The counter advances before the skip checks, so skipped packages still count toward
            // progress. The next processed package reports them; for example, reaching package 150
            // of 200 sets progress to 0.75.
            count++
            
            val appInfo = pkgInfo.applicationInfo ?: continue
            val packageName = pkgInfo.packageName
            
            // Skip ourselves
            if (packageName == context.packageName) continue

            val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            // A system app is skipped only when system apps are not wanted and it carries no
            // FLAG_UPDATED_SYSTEM_APP.
            if (isSystem && !includeSystemApps && (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                continue
            }

            // Load app label
            val appName = try {
                appInfo.loadLabel(packageManager).toString()
            } catch (e: Exception) {
                // If the label cannot be loaded, the package name stands in as the display name.
                packageName
            }

            // Determine if hidden
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            // A package counts as hidden only when it has no launch intent and is not a system
            // app, so system apps are never hidden.
            val isHidden = intent == null && !isSystem

            // Match ad SDK and tracker signatures against declared component names
            val adSdks = mutableListOf<String>()
            val trackers = mutableListOf<String>()

            detectAdSdks(pkgInfo, adSdks)
            detectTrackers(pkgInfo, trackers)

            // Fall back to the APK's entry names when no ad SDK was found among the components
            if (adSdks.isEmpty() && appInfo.sourceDir != null) {
                deepInspectApk(appInfo.sourceDir, adSdks)
            }

            // Branch order matters: a hidden app is HIGH whatever its SDKs are. The size check
            // counts raw matches, not distinct SDKs, so three AdMob activities give size 3 and
            // HIGH, while the stored list is deduplicated.
            val riskLevel = when {
                isHidden -> AppRiskLevel.HIGH
                adSdks.size >= 3 -> AppRiskLevel.HIGH
                adSdks.isNotEmpty() -> AppRiskLevel.MEDIUM
                trackers.isNotEmpty() -> AppRiskLevel.LOW
                else -> AppRiskLevel.CLEAN
            }

            // Counted per app, so an app with several SDKs adds one to the ad total.
            if (adSdks.isNotEmpty()) tempAdAppsCount++
            if (isHidden) tempHiddenAppsCount++

            resultList.add(
                ScannedApp(
                    packageName = packageName,
                    appName = appName,
                    versionName = pkgInfo.versionName ?: "1.0",
                    isSystemApp = isSystem,
                    isHiddenApp = isHidden,
                    detectedAdSdks = adSdks.distinct(),
                    detectedTrackers = trackers.distinct(),
                    riskLevel = riskLevel
                )
            )

            // When the package list is empty the loop body never runs, so this guard only protects
            // the division.
            _scanProgress.value = if (totalPackages > 0) count.toFloat() / totalPackages else 1.0f
        }

        // Sort by severity then alphabetically
        resultList.sortWith(
            compareByDescending<ScannedApp> { it.riskLevel == AppRiskLevel.HIGH }
                .thenByDescending { it.hasAdsOrTrackers }
                .thenByDescending { it.totalThreatsCount }
                .thenBy { it.appName.lowercase() }
        )

        // Observers see the finished, sorted list only after the whole pass.
        _scannedApps.value = resultList
        _totalAdAppsCount.value = tempAdAppsCount
        _totalHiddenAppsCount.value = tempHiddenAppsCount
        _isScanning.value = false
        _scanProgress.value = 1.0f

        resultList
    }

    /**
     * Collects the names of all four component types and tests each lowercased name against known
     * ad SDK package fragments. Only the first matching branch applies to a name, so each
     * component adds at most one label. Repeats across components are kept here and removed later
     * with distinct().
     */
    private fun detectAdSdks(pkgInfo: PackageInfo, targetList: MutableList<String>) {
        val componentNames = mutableListOf<String>()
        
        pkgInfo.activities?.forEach { componentNames.add(it.name) }
        pkgInfo.services?.forEach { componentNames.add(it.name) }
        pkgInfo.receivers?.forEach { componentNames.add(it.name) }
        pkgInfo.providers?.forEach { componentNames.add(it.name) }

        for (name in componentNames) {
            val lowercaseName = name.lowercase()
            when {
                lowercaseName.contains("google.android.gms.ads") || lowercaseName.contains("com.google.ads") -> targetList.add("Google AdMob")
                lowercaseName.contains("unity3d.ads") || lowercaseName.contains("unity3d.services.ads") -> targetList.add("Unity Ads")
                lowercaseName.contains("applovin") -> targetList.add("AppLovin")
                lowercaseName.contains("ironsource") || lowercaseName.contains("supersonicads") -> targetList.add("IronSource")
                lowercaseName.contains("vungle") || lowercaseName.contains("liftoff") -> targetList.add("Vungle Liftoff")
                lowercaseName.contains("inmobi") -> targetList.add("InMobi")
                lowercaseName.contains("facebook.ads") -> targetList.add("Meta Audience Network")
                lowercaseName.contains("bytedance.sdk.openadsdk") || lowercaseName.contains("pangle") -> targetList.add("ByteDance Pangle")
                lowercaseName.contains("mintegral") || lowercaseName.contains("mbridge") -> targetList.add("Mintegral")
                lowercaseName.contains("chartboost") -> targetList.add("Chartboost")
                lowercaseName.contains("adcolony") -> targetList.add("AdColony")
                lowercaseName.contains("tapjoy") -> targetList.add("Tapjoy")
                lowercaseName.contains("startapp") -> targetList.add("StartApp")
                lowercaseName.contains("fyber") -> targetList.add("Fyber")
                lowercaseName.contains("amazon.device.ads") -> targetList.add("Amazon Ads")
                lowercaseName.contains("criteo") -> targetList.add("Criteo")
                lowercaseName.contains("yandex.mobile.ads") -> targetList.add("Yandex Ads")
            }
        }
    }

    /**
     * Unlike detectAdSdks, this leaves out providers and checks only activities, services and
     * receivers. A tracker declared only as a provider is not reported.
     */
    private fun detectTrackers(pkgInfo: PackageInfo, targetList: MutableList<String>) {
        val componentNames = mutableListOf<String>()
        pkgInfo.activities?.forEach { componentNames.add(it.name) }
        pkgInfo.services?.forEach { componentNames.add(it.name) }
        pkgInfo.receivers?.forEach { componentNames.add(it.name) }

        for (name in componentNames) {
            val lowerName = name.lowercase()
            when {
                lowerName.contains("appsflyer") -> targetList.add("AppsFlyer")
                lowerName.contains("adjust.sdk") -> targetList.add("Adjust")
                lowerName.contains("branch.io") || lowerName.contains("io.branch") -> targetList.add("Branch")
                lowerName.contains("kochava") -> targetList.add("Kochava")
                lowerName.contains("flurry") -> targetList.add("Flurry")
                lowerName.contains("singular") -> targetList.add("Singular")
            }
        }
    }

    /**
     * Fallback used when the component names show no ad SDK. It matches the APK's entry paths
     * against seven SDK path prefixes and adds each label at most once. The contains checks are
     * needed because many class files share one SDK prefix.
     */
    private fun deepInspectApk(apkPath: String, targetList: MutableList<String>) {
        // Look through the first 2000 APK entry paths for known ad SDK packages
        try {
            ZipFile(apkPath).use { zip ->
                val entries = zip.entries()
                var searchCap = 0
                // Stops after 2000 entries, so SDK paths that appear later in the archive are not
                // seen.
                while (entries.hasMoreElements() && searchCap < 2000) {
                    searchCap++
                    val entry = entries.nextElement()
                    val name = entry.name
                    val lowerName = name.lowercase()
                    
                    // Any zip error falls to the catch below and leaves targetList with whatever
                    // was found up to that point.
                    when {
                        lowerName.contains("com/google/android/gms/ads") && !targetList.contains("Google AdMob") -> targetList.add("Google AdMob")
                        lowerName.contains("com/unity3d/ads") && !targetList.contains("Unity Ads") -> targetList.add("Unity Ads")
                        lowerName.contains("com/applovin") && !targetList.contains("AppLovin") -> targetList.add("AppLovin")
                        lowerName.contains("com/ironsource") && !targetList.contains("IronSource") -> targetList.add("IronSource")
                        lowerName.contains("com/vungle") && !targetList.contains("Vungle Liftoff") -> targetList.add("Vungle Liftoff")
                        lowerName.contains("com/inmobi") && !targetList.contains("InMobi") -> targetList.add("InMobi")
                        lowerName.contains("com/facebook/ads") && !targetList.contains("Meta Audience Network") -> targetList.add("Meta Audience Network")
                    }
                }
            }
        } catch (e: Exception) {
            // Ignore zip parsing issues
        }
    }
}
