package com.talreto.adblocker.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talreto.adblocker.data.PreferencesManager

/**
 * Registered for BOOT_COMPLETED: brings protection back after a reboot when auto start is on and
 * protection was left on.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = PreferencesManager(context)
        if (prefs.autoStartOnBoot && prefs.isProtectionEnabled) {
            AdBlockerVpnService.start(context)
        }
    }
}
