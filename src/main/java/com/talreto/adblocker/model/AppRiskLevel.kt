package com.talreto.adblocker.model

/**
 * Uygulama güvenlik risk seviyeleri
 */
enum class AppRiskLevel(val title: String) {
    /**
     * Declared from highest to lowest risk. title is the displayed label.
     */
    HIGH("Yüksek Risk"),
    MEDIUM("Orta Risk"),
    LOW("Düşük Risk"),
    CLEAN("Temiz")
}
