/*
 * Keeps a process-wide domain blocklist in memory and decides whether a DNS query name should be
 * blocked. The single instance from getInstance starts loading, as soon as it is built, a
 * gzip-compressed asset holding one domain per line, on an IO coroutine. The isReady and
 * rulesCount flows publish the outcome of that load. isBlocked normalizes the query name and
 * checks the user whitelist, then the user blacklist, then the loaded rules. Each check matches
 * either the exact name or any parent domain.
 */
package com.talreto.adblocker.filter

import android.content.Context
import android.util.Log
import com.talreto.adblocker.data.PreferencesManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Collections
import java.util.HashSet
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * FilterEngine uygulamanın tüm DNS filtreleme işlemlerini yapan çekirdek bileşendir.
 * Dahili assets klasöründeki sıkıştırılmış kural dosyasını reklam sunucularını
 * engellemek üzere hafızada HashSet<String> yapısında tutar.
 */
class FilterEngine private constructor(private val context: Context) {

    private val prefs = PreferencesManager(context)
    /**
     * Synchronized because the IO coroutine replaces its contents while isBlocked may read it from
     * other threads; the capacity only reserves space.
     */
    private val blockSet = Collections.synchronizedSet(HashSet<String>(80000))

    /**
     * Set true once a load attempt ends, whether it succeeded or failed, so it signals completion
     * rather than that rules exist.
     */
    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()

    private val _rulesCount = MutableStateFlow(0)
    val rulesCount: StateFlow<Int> = _rulesCount.asStateFlow()

    init {
        loadRulesAsync()
    }

    /**
     * Asset klasöründeki gzip'li blocklist dosyasını okuyup belleğe yükler.
     */
    fun loadRulesAsync() {
        // The call returns immediately, so lookups made before loading finishes see whatever the
        // set holds at that moment, which is empty on first start.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val startTime = System.currentTimeMillis()
                val assetManager = context.assets
                val fileInputStream = assetManager.open("adblock_rules.bin")
                val gzipInputStream = GZIPInputStream(fileInputStream)
                val reader = BufferedReader(InputStreamReader(gzipInputStream, Charsets.UTF_8))

                // Parsing goes into a local set so the shared set is only touched after the whole
                // file is read; an exception while reading leaves earlier rules in place.
                val tempSet = HashSet<String>(80000)
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    // Lines are trimmed and lowercased to match isBlocked's normalization, e.g. "
                    // Ads.Example.COM " becomes "ads.example.com"; blank lines and lines starting
                    // with # are skipped.
                    val domain = line?.trim()?.lowercase() ?: continue
                    if (domain.isNotEmpty() && !domain.startsWith("#")) {
                        tempSet.add(domain)
                    }
                }
                reader.close()

                // Main set'i güncelle
                blockSet.clear()
                blockSet.addAll(tempSet)
                // Counts distinct domains, since duplicate lines collapse in the set.
                _rulesCount.value = blockSet.size
                _isReady.value = true

                val elapsed = System.currentTimeMillis() - startTime
                Log.d("FilterEngine", "Loaded ${blockSet.size} rules in ${elapsed}ms")
            } catch (e: Exception) {
                Log.e("FilterEngine", "Error loading adblock rules", e)
                // On failure rulesCount keeps its previous value while observers waiting for
                // readiness are still released.
                _isReady.value = true // Hata olsa bile yine de ready yapılır
            }
        }
    }

    /**
     * Gelen DNS sorgusunun bloklanması gerekip gerekmediğini kontrol eder.
     * Beyaz liste, özel kara listeden ve genel kurallardan önce gelir.
     */
    fun isBlocked(rawDomain: String): Boolean {
        // "Ads.Example.com." becomes "ads.example.com"; only one trailing root dot is removed, and
        // blank input is never blocked.
        val domain = rawDomain.trim().lowercase().removeSuffix(".")
        if (domain.isEmpty()) return false

        // Whitelist wins over both blacklists; the preference lists are read on every call, so
        // edits apply to the next query.
        val whitelist = prefs.customWhitelist
        if (whitelist.isNotEmpty() && matchesDomainOrSuffix(domain, whitelist)) {
            return false
        }

        val customBlacklist = prefs.customBlacklist
        if (customBlacklist.isNotEmpty() && matchesDomainOrSuffix(domain, customBlacklist)) {
            return true
        }

        return matchesDomainOrSuffix(domain, blockSet)
    }

    /**
     * Drops the leftmost label one at a time, so "a.b.example.com" tests itself, "b.example.com",
     * "example.com" and "com"; a parent rule covers every subdomain.
     */
    private fun matchesDomainOrSuffix(domain: String, set: Set<String>): Boolean {
        // Tam eşleşme kontrolü
        if (set.contains(domain)) return true
        
        // Alt alan adı / Üst alan adı eşleşmesi kontrolü
        var parts = domain
        while (parts.contains('.')) {
            val dotIndex = parts.indexOf('.')
            // Stops before producing an empty suffix when the remaining text ends with a dot.
            if (dotIndex == -1 || dotIndex == parts.length - 1) break
            parts = parts.substring(dotIndex + 1)
            if (set.contains(parts)) return true
        }
        return false
    }

    companion object {
        @Volatile
        private var INSTANCE: FilterEngine? = null

        fun getInstance(context: Context): FilterEngine {
            // The volatile read skips locking after creation, and the second check inside the lock
            // ensures one instance, so rules load once per process.
            return INSTANCE ?: synchronized(this) {
                // The application context is kept so the long-lived singleton holds no Activity.
                INSTANCE ?: FilterEngine(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
