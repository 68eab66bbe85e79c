/*
 * Holds one scanned app's flags, detected ad SDK and tracker names, risk level and counters, and
 * derives threat totals from the two lists.
 */
package com.talreto.adblocker.model

/**
 * Представляет отсканированное приложение с информацией о рекламных SDK и трекерах.
 */
data class ScannedApp(
    val packageName: String,
    val appName: String,
    val versionName: String,
    val isSystemApp: Boolean,
    val isHiddenApp: Boolean,
    val detectedAdSdks: List<String>,
    val detectedTrackers: List<String>,
    val riskLevel: AppRiskLevel,
    val blockedAdsCount: Int = 0,
    val totalQueriesCount: Int = 0
) {
    /**
     * Counts every entry, so two SDKs and one tracker give 3.
     */
    val totalThreatsCount: Int
        get() = detectedAdSdks.size + detectedTrackers.size

    /**
     * Equivalent to totalThreatsCount > 0.
     */
    val hasAdsOrTrackers: Boolean
        get() = detectedAdSdks.isNotEmpty() || detectedTrackers.isNotEmpty()
}
