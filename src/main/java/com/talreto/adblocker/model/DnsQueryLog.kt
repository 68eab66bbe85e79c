/*
 * Holds one observed DNS query: its name, time, block verdict, record type and optional
 * originating app.
 */
package com.talreto.adblocker.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gelen DNS sorgularının izlenmesi amacıyla kullanılan model.
 */
data class DnsQueryLog(
    val id: Long = System.currentTimeMillis() + (0..999).random(),
    val domain: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isBlocked: Boolean,
    val queryType: String = "A", // "A" (IPv4), "AAAA" (IPv6) vb.
    val packageName: String? = null,
    val appName: String? = null
) {
    /**
     * Builds a new formatter per call, giving 24-hour time in the device's default locale and time
     * zone.
     */
    fun getFormattedTime(): String {
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timestamp))
    }
}
