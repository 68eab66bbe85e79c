package com.talreto.adblocker.model

/**
 * Kaydedilebilir ve anlık hesaplanabilir istatistik verileri.
 */
data class AdBlockStats(
    val totalQueries: Long = 0,
    val blockedQueries: Long = 0,
    val startTimeMs: Long = System.currentTimeMillis(),
    val appBlockedCounts: Map<String, Int> = emptyMap()
) {
    /**
     * Integer division truncates, e.g. 2 blocked of 3 gives 66. Multiplying before dividing keeps
     * small ratios from becoming 0.
     */
    val blockPercentage: Int
        get() = if (totalQueries == 0L) 0 else ((blockedQueries * 100) / totalQueries).toInt()

    // Yaklaşık olarak engellenen her DNS sorgusu başına 0.15 MB ağ/data tasarrufu sağlar
    val estimatedDataSavedMb: Double
        get() = blockedQueries * 0.15
}
