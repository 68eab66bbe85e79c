/*
 * Stores the ad blocker's settings, custom domain lists, query counters and per-app firewall
 * choices in one private SharedPreferences file. Each property reads from the file on every get
 * and writes asynchronously with apply() on every set, so no values are cached in memory. The
 * exception is protection state, which is also mirrored into a StateFlow so observers can react to
 * changes. The list and firewall helpers copy the stored set, change the copy, and write it back
 * whole.
 */
package com.talreto.adblocker.data

import android.content.Context
import android.content.SharedPreferences
import com.talreto.adblocker.model.AppFirewallAction
import com.talreto.adblocker.model.DnsServerOption
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PreferencesManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("d54_adblocker_prefs", Context.MODE_PRIVATE)

    /**
     * The flow is seeded by reading the getter below, which only works because prefs is declared
     * first. Only the isProtectionEnabled setter updates it afterwards, so writes made to the file
     * by other means do not reach observers.
     */
    private val _isProtectionActive = MutableStateFlow<Boolean>(isProtectionEnabled)
    val isProtectionActive: StateFlow<Boolean> = _isProtectionActive.asStateFlow()

    var isProtectionEnabled: Boolean
        get() = prefs.getBoolean(KEY_PROTECTION_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_PROTECTION_ENABLED, value).apply()
            _isProtectionActive.value = value
        }

    var selectedDnsServer: DnsServerOption
        get() {
            // A missing key falls back to the Cloudflare option's address, and so does a null from
            // getString. DnsServerOption.fromIp then maps the stored address back to an option.
            val ip = prefs.getString(KEY_SELECTED_DNS, DnsServerOption.CLOUDFLARE.ipAddress) ?: DnsServerOption.CLOUDFLARE.ipAddress
            return DnsServerOption.fromIp(ip)
        }
        set(value) {
            prefs.edit().putString(KEY_SELECTED_DNS, value.ipAddress).apply()
        }

    var autoStartOnBoot: Boolean
        get() = prefs.getBoolean(KEY_AUTO_START_BOOT, true)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_START_BOOT, value).apply()
        }

    var silentNotification: Boolean
        get() = prefs.getBoolean(KEY_SILENT_NOTIF, true)
        set(value) {
            prefs.edit().putBoolean(KEY_SILENT_NOTIF, value).apply()
        }

    // --- Custom Whitelist ---
    var customWhitelist: Set<String>
        get() = prefs.getStringSet(KEY_CUSTOM_WHITELIST, emptySet()) ?: emptySet()
        set(value) {
            prefs.edit().putStringSet(KEY_CUSTOM_WHITELIST, value).apply()
        }

    /**
     * The domain is trimmed and lowercased before storing, so "  Ads.Example.com " is saved as
     * "ads.example.com". Blank input is ignored, and a repeated domain leaves the set unchanged.
     */
    fun addToWhitelist(domain: String) {
        val clean = domain.trim().lowercase()
        if (clean.isNotEmpty()) {
            // The stored set is copied rather than modified in place, and the copy is written back
            // through the setter.
            val current = customWhitelist.toMutableSet()
            current.add(clean)
            customWhitelist = current
        }
    }

    /**
     * The argument is normalized the same way as in addToWhitelist, so mixed-case or padded input
     * still matches the stored entry. The set is rewritten even when nothing was removed.
     */
    fun removeFromWhitelist(domain: String) {
        val current = customWhitelist.toMutableSet()
        current.remove(domain.trim().lowercase())
        customWhitelist = current
    }

    // --- Custom Blacklist ---
    var customBlacklist: Set<String>
        get() = prefs.getStringSet(KEY_CUSTOM_BLACKLIST, emptySet()) ?: emptySet()
        set(value) {
            prefs.edit().putStringSet(KEY_CUSTOM_BLACKLIST, value).apply()
        }

    fun addToBlacklist(domain: String) {
        val clean = domain.trim().lowercase()
        if (clean.isNotEmpty()) {
            val current = customBlacklist.toMutableSet()
            current.add(clean)
            customBlacklist = current
        }
    }

    /**
     * The argument is trimmed and lowercased to match entries stored by addToBlacklist.
     */
    fun removeFromBlacklist(domain: String) {
        val current = customBlacklist.toMutableSet()
        current.remove(domain.trim().lowercase())
        customBlacklist = current
    }

    // --- Stats ---
    var totalBlockedCount: Long
        get() = prefs.getLong(KEY_TOTAL_BLOCKED, 0L)
        set(value) {
            prefs.edit().putLong(KEY_TOTAL_BLOCKED, value).apply()
        }

    var totalQueryCount: Long
        get() = prefs.getLong(KEY_TOTAL_QUERIES, 0L)
        set(value) {
            prefs.edit().putLong(KEY_TOTAL_QUERIES, value).apply()
        }

    /**
     * The current totals are read and the sums are written in one editor. For example, stored
     * totals of 10 blocked and 40 queries with addStats(2, 5) become 12 and 45.
     */
    fun addStats(blockedDelta: Long, totalDelta: Long) {
        prefs.edit()
            .putLong(KEY_TOTAL_BLOCKED, totalBlockedCount + blockedDelta)
            .putLong(KEY_TOTAL_QUERIES, totalQueryCount + totalDelta)
            .apply()
    }

    /**
     * Both counters are zeroed in a single apply, so readers never see only one of them reset.
     */
    fun resetStats() {
        prefs.edit()
            .putLong(KEY_TOTAL_BLOCKED, 0L)
            .putLong(KEY_TOTAL_QUERIES, 0L)
            .apply()
    }

    // --- App Firewall ---
    var firewallBlockedApps: Set<String>
        get() = prefs.getStringSet(KEY_BLOCKED_APPS, emptySet()) ?: emptySet()
        set(value) {
            prefs.edit().putStringSet(KEY_BLOCKED_APPS, value).apply()
        }

    var firewallAllowedApps: Set<String>
        get() = prefs.getStringSet(KEY_ALLOWED_APPS, emptySet()) ?: emptySet()
        set(value) {
            prefs.edit().putStringSet(KEY_ALLOWED_APPS, value).apply()
        }

    /**
     * A package is kept in at most one of the two sets. FILTER_ADS is represented by the package
     * being absent from both, so it is also the default for unknown packages.
     */
    fun setAppAction(packageName: String, action: AppFirewallAction) {
        val blockedSet = firewallBlockedApps.toMutableSet()
        val allowedSet = firewallAllowedApps.toMutableSet()
        when (action) {
            AppFirewallAction.BLOCK_COMPLETELY -> {
                blockedSet.add(packageName)
                allowedSet.remove(packageName)
            }
            AppFirewallAction.ALLOW_ALL -> {
                allowedSet.add(packageName)
                blockedSet.remove(packageName)
            }
            AppFirewallAction.FILTER_ADS -> {
                blockedSet.remove(packageName)
                allowedSet.remove(packageName)
            }
        }
        firewallBlockedApps = blockedSet
        firewallAllowedApps = allowedSet
    }

    /**
     * The blocked set is checked first, so a package found in both sets reports BLOCK_COMPLETELY.
     */
    fun getAppAction(packageName: String): AppFirewallAction {
        return when {
            firewallBlockedApps.contains(packageName) -> AppFirewallAction.BLOCK_COMPLETELY
            firewallAllowedApps.contains(packageName) -> AppFirewallAction.ALLOW_ALL
            else -> AppFirewallAction.FILTER_ADS
        }
    }

    /**
     * These strings are the stored key names, so renaming one makes existing saved values
     * unreachable.
     */
    companion object {
        private const val KEY_PROTECTION_ENABLED = "protection_enabled"
        private const val KEY_SELECTED_DNS = "selected_dns"
        private const val KEY_AUTO_START_BOOT = "auto_start_boot"
        private const val KEY_SILENT_NOTIF = "silent_notif"
        private const val KEY_CUSTOM_WHITELIST = "custom_whitelist"
        private const val KEY_CUSTOM_BLACKLIST = "custom_blacklist"
        private const val KEY_TOTAL_BLOCKED = "total_blocked"
        private const val KEY_TOTAL_QUERIES = "total_queries"
        private const val KEY_BLOCKED_APPS = "blocked_apps"
        private const val KEY_ALLOWED_APPS = "allowed_apps"
    }
}
