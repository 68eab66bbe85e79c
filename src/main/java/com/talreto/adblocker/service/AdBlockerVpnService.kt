/*
 * Runs a local VPN that captures only DNS traffic sent to a virtual resolver address, answers
 * blocked lookups itself and forwards the rest upstream. onStartCommand chooses between startVpn
 * and stopVpn; startVpn promotes the service to the foreground, establishes the interface and
 * launches runPacketLoop on an IO coroutine, which hands each packet to processPacket.
 * processPacket parses the query, maps it to an owning app through resolveApp, decides from the
 * app's firewall action and the filter engine whether to block or forward, and writes replies
 * under writeLock while a thread pool does the upstream lookups. Running state, counters and
 * recent queries are published through companion StateFlows, and counters are persisted as deltas
 * every 25 queries and on stop.
 */
package com.talreto.adblocker.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.talreto.adblocker.data.PreferencesManager
import com.talreto.adblocker.dns.DnsPacket
import com.talreto.adblocker.dns.DnsProxy
import com.talreto.adblocker.filter.FilterEngine
import com.talreto.adblocker.model.AdBlockStats
import com.talreto.adblocker.model.AppFirewallAction
import com.talreto.adblocker.model.DnsQueryLog
import com.talreto.adblocker.ui.MainActivity
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AdBlockerVpnService : VpnService() {

    companion object {
        const val ACTION_START = "com.talreto.adblocker.START"
        const val ACTION_STOP = "com.talreto.adblocker.STOP"
        
        private const val CHANNEL_ID = "d54_adblocker_silent_channel"
        private const val NOTIFICATION_ID = 5454

        /**
         * Kept in the companion so observers can read it with or without a live service; only
         * startVpn and stopVpn write it.
         */
        private val _isVpnRunning = MutableStateFlow(false)
        val isVpnRunning: StateFlow<Boolean> = _isVpnRunning.asStateFlow()

        /**
         * Replaced with a fresh AdBlockStats snapshot on every updateStats call.
         */
        private val _statsState = MutableStateFlow(AdBlockStats())
        val statsState: StateFlow<AdBlockStats> = _statsState.asStateFlow()

        /**
         * Newest entry first, never longer than 200 because recordLog trims it.
         */
        private val _logsList = MutableStateFlow<List<DnsQueryLog>>(emptyList())
        val logsList: StateFlow<List<DnsQueryLog>> = _logsList.asStateFlow()

        /**
         * Volatile so resetLiveStats, called from another thread, sees the instance set in
         * onCreate and cleared in onDestroy.
         */
        @Volatile
        private var activeServiceInstance: AdBlockerVpnService? = null

        /**
         * startVpn calls startForeground before anything else that can fail, which this foreground
         * start requires.
         */
        fun start(context: Context) {
            val intent = Intent(context, AdBlockerVpnService::class.java).setAction(ACTION_START)
            context.startForegroundService(intent)
        }

        /**
         * onStartCommand routes this action to stopVpn and returns START_NOT_STICKY, so the system
         * does not recreate the service afterwards.
         */
        fun stop(context: Context) {
            val intent = Intent(context, AdBlockerVpnService::class.java).setAction(ACTION_STOP)
            context.startService(intent)
        }

        /**
         * Live and last-persisted counters are zeroed together, so the next persistStatsDelta sees
         * a zero delta instead of a negative one; without a running instance only the published
         * snapshot is cleared.
         */
        fun resetLiveStats() {
            val s = activeServiceInstance
            if (s != null) {
                s.currentBlockedCount = 0
                s.currentTotalCount = 0
                s.lastPersistedBlocked = 0
                s.lastPersistedTotal = 0
                s.appBlockedCounts.clear()
                s.updateStats()
            } else {
                _statsState.value = AdBlockStats()
            }
        }
    }

    /**
     * Null until establish succeeds and again after stopVpn closes it; runPacketLoop returns at
     * once when it is null.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * IO dispatcher because the packet loop blocks on reads from the interface.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())
    
    // In-memory counters during live session
    @Volatile private var currentBlockedCount = 0L
    @Volatile private var currentTotalCount = 0L
    /**
     * The last-persisted pair holds what has already been passed to prefs.addStats; current minus
     * last-persisted is the pending delta.
     */
    private var lastPersistedBlocked = 0L
    private var lastPersistedTotal = 0L
    private var serviceStartTime = 0L
    /**
     * Guards against a second start, is the packet loop's condition and is checked by forwarding
     * tasks before they write.
     */
    private var isWorking = false

    private lateinit var prefs: PreferencesManager
    private lateinit var filterEngine: FilterEngine
    private lateinit var dnsProxy: DnsProxy

    // Pool of threads to run parallel upstream socket lookups without blocking packet loop
    private val upstreamPool = Executors.newFixedThreadPool(8)
    /**
     * The packet loop writes blocked replies and pool threads write forwarded ones to the same
     * stream; holding this lock across write and flush keeps packets from interleaving.
     */
    private val writeLock = Any()
    private val connectivityManager: ConnectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * Keyed by UID; only lookups with a UID above zero are stored, and entries are never removed.
     */
    private val appNameCache = java.util.concurrent.ConcurrentHashMap<Int, Pair<String?, String?>>()

    override fun onCreate() {
        super.onCreate()
        activeServiceInstance = this
        prefs = PreferencesManager(this)
        filterEngine = FilterEngine.getInstance(this)
        // The server comes from a lambda, so prefs.selectedDnsServer is read each time DnsProxy
        // invokes it rather than once here.
        dnsProxy = DnsProxy(this) { prefs.selectedDnsServer }

        // Restore stats for persistence counters
        currentBlockedCount = prefs.totalBlockedCount
        currentTotalCount = prefs.totalQueryCount
        // Starting the persisted marks equal to the restored totals makes the first delta zero, so
        // only queries from this session are added again.
        lastPersistedBlocked = currentBlockedCount
        lastPersistedTotal = currentTotalCount
        updateStats()
    }

    /**
     * Counts blocked queries per app label, the second value from resolveApp; concurrent because
     * it is copied in updateStats while being updated.
     */
    private val appBlockedCounts = java.util.concurrent.ConcurrentHashMap<String, Int>()

    /**
     * A null intent arrives when the system recreates the sticky service; it falls into the else
     * branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        when (action) {
            ACTION_STOP -> {
                stopVpn()
                return START_NOT_STICKY
            }
            ACTION_START -> {
                startVpn()
            }
            else -> {
                // No explicit action: resume if protection was left enabled
                if (prefs.isProtectionEnabled) {
                    startVpn()
                }
            }
        }
        // START_STICKY lets the system recreate the service, and the restart resumes only if
        // isProtectionEnabled is still true.
        return START_STICKY
    }

    private fun startVpn() {
        // A repeated start request while running does nothing.
        if (isWorking) return

        try {
            // Foreground notification
            createNotificationChannel()
            val notification = buildNotification(currentBlockedCount, currentTotalCount)
            
            // From API 34 a foreground service type must be given, so the special-use type is
            // passed; both older branches make the same call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }

            // Configure VPN builder
            val builder = Builder()
                .setSession("D54 Reklam Engelleyici")
                .setMtu(1500)
                // Device virtual interface IP
                .addAddress("10.54.0.2", 32)
                // Override system DNS
                .addDnsServer("10.54.0.1")
                // Route requests destined for our virtual DNS server
                .addRoute("10.54.0.1", 32)
                .setBlocking(true) // Blocking mode for the interface streams

            // Only the virtual DNS address is routed into the tunnel, so other traffic never
            // reaches this service; establish returns null when the app is not prepared as a VPN.
            vpnInterface = builder.establish()
            if (vpnInterface == null) {
                Log.e("AdBlockerVpn", "Failed to establish VPN interface (null)")
                stopSelf()
                return
            }

            // Set before the loop is launched because runPacketLoop exits immediately while
            // isWorking is false.
            isWorking = true
            serviceStartTime = System.currentTimeMillis()
            _isVpnRunning.value = true
            // Storing the flag lets a null-intent restart resume protection.
            prefs.isProtectionEnabled = true

            // Launch packet process loops
            scope.launch {
                runPacketLoop()
            }

            Log.i("AdBlockerVpn", "D54 Reklam Engelleyici VPN servisi başlatıldı.")
        } catch (e: Exception) {
            Log.e("AdBlockerVpn", "Error starting VPN", e)
            // Any failure during setup is torn down through stopVpn, which also clears the enabled
            // flag.
            stopVpn()
        }
    }

    /**
     * On API 29 and later, asks the system which UID owns the UDP socket matching the query's
     * addresses and ports, then takes the first package of that UID and its label, falling back to
     * the package name if the label lookup throws. UIDs of zero or below and any exception yield a
     * pair of nulls, which the caller treats as an unknown app.
     */
    private fun resolveApp(clientIp: ByteArray, clientPort: Int, serverIp: ByteArray, serverPort: Int): Pair<String?, String?> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                val localAddr = java.net.InetSocketAddress(java.net.InetAddress.getByAddress(clientIp), clientPort)
                val remoteAddr = java.net.InetSocketAddress(java.net.InetAddress.getByAddress(serverIp), serverPort)

                val uid = connectivityManager.getConnectionOwnerUid(android.system.OsConstants.IPPROTO_UDP, localAddr, remoteAddr)
                if (uid > 0) {
                    val cached = appNameCache[uid]
                    if (cached != null) {
                        return cached
                    }

                    val packageName = packageManager.getPackagesForUid(uid)?.firstOrNull()
                    val appName = if (packageName != null) {
                        try {
                            val appInfo = packageManager.getApplicationInfo(packageName, 0)
                            packageManager.getApplicationLabel(appInfo).toString()
                        } catch (e: Exception) {
                            packageName
                        }
                    } else null

                    val result = Pair(packageName, appName)
                    appNameCache[uid] = result
                    return result
                }
            } catch (e: Exception) {
                // Ignore mapping exceptions
            }
        }
        return Pair(null, null)
    }

    /**
     * The interface is in blocking mode, so each read waits for and returns one packet into the
     * reused buffer; closing the interface in stopVpn makes the read throw and ends the loop.
     */
    private fun runPacketLoop() {
        val pfd = vpnInterface ?: return
        val inputStream = FileInputStream(pfd.fileDescriptor)
        val outputStream = FileOutputStream(pfd.fileDescriptor)
        val packetBuffer = ByteArray(32768) // Large buffer to accommodate MTU 1500

        while (isWorking) {
            val length = try {
                inputStream.read(packetBuffer)
            } catch (e: Exception) {
                if (isWorking) Log.w("AdBlockerVpn", "Packet read stream closed: ${e.message}")
                break
            }

            // Empty reads are skipped rather than treated as end of stream.
            if (length <= 0) continue

            // A failing packet is only logged, so one malformed packet does not end the loop.
            processPacket(packetBuffer, length, outputStream)?.let { error ->
                Log.w("AdBlockerVpn", "Packet handling error: ${error.message}")
            }
        }
    }

    /**
     * Returns the exception instead of throwing so the loop can log it and continue; packets that
     * are not DNS queries make parseQuery return null and are ignored without being counted.
     */
    private fun processPacket(packetBuffer: ByteArray, length: Int, outputStream: FileOutputStream): Exception? {
        try {
            val query = DnsPacket.parseQuery(packetBuffer, length) ?: return null

            currentTotalCount++

            // Resolve UID identity
            val (packageName, appLabel) = resolveApp(query.clientIp, query.clientPort, query.serverIp, query.serverPort)

            // Determine firewall action for this app (default to filtering ads if unknown UID or unmapped)
            val appAction = if (packageName != null) prefs.getAppAction(packageName) else AppFirewallAction.FILTER_ADS

            // Determine if blocked
            val isBlocked = when (appAction) {
                AppFirewallAction.ALLOW_ALL -> false
                AppFirewallAction.BLOCK_COMPLETELY -> true
                // Only FILTER_ADS consults the filter engine; an ALLOW_ALL app is forwarded even
                // for a listed domain, and a BLOCK_COMPLETELY app is blocked for every domain.
                AppFirewallAction.FILTER_ADS -> filterEngine.isBlocked(query.qname)
            }

            // A blocked query is answered straight back through the tunnel, so no upstream traffic
            // is sent for it.
            if (isBlocked) {
                currentBlockedCount++
                if (appLabel != null) {
                    appBlockedCounts[appLabel] = (appBlockedCounts[appLabel] ?: 0) + 1
                }

                // Answer with a blocked response directly via the virtual interface
                val blockedResponse = DnsPacket.buildBlockedResponse(query)
                synchronized(writeLock) {
                    outputStream.write(blockedResponse)
                    outputStream.flush()
                }
                recordLog(query.qname, true, query.qtype, packageName, appLabel)
            } else {
                // Logged before forwarding, so the entry exists even if the upstream lookup later
                // fails.
                recordLog(query.qname, false, query.qtype, packageName, appLabel)
                // Forward upstream asynchronously to avoid blocking the packet loop
                upstreamPool.execute {
                    try {
                        val upstreamResponse = dnsProxy.forwardQuery(query)
                        // Replies that arrive after stop, or null replies, are dropped and nothing
                        // is written for that query.
                        if (upstreamResponse != null && isWorking) {
                            val forwardedPacket = DnsPacket.buildForwardedResponse(
                                upstreamResponse, query.clientIp, query.clientPort, query.serverIp, query.serverPort
                            )
                            synchronized(writeLock) {
                                outputStream.write(forwardedPacket)
                                outputStream.flush()
                            }
                        }
                    } catch (ex: Exception) {
                        Log.w("AdBlockerVpn", "Forward error: ${ex.message}")
                    }
                }
            }

            // Update stats live state
            updateStats()
        } catch (e: Exception) {
            return e
        }
        return null
    }

    /**
     * Maps the standard DNS record types 1, 28 and 65 to their names; any other type is shown as Q
     * plus its number, for example 15 becomes Q15.
     */
    private fun recordLog(domain: String, isBlocked: Boolean, qtype: Int, packageName: String?, appName: String?) {
        val type = when (qtype) {
            DnsPacket.TYPE_A -> "A"
            DnsPacket.TYPE_AAAA -> "AAAA"
            DnsPacket.TYPE_HTTPS -> "HTTPS"
            else -> "Q$qtype"
        }
        val log = DnsQueryLog(
            domain = domain,
            isBlocked = isBlocked,
            queryType = type,
            packageName = packageName,
            appName = appName
        )
        // A new list is assigned instead of mutating the old one so the StateFlow sees a changed
        // value; adding at the front and dropping the last entry keeps at most 200.
        val currentList = _logsList.value.toMutableList()
        currentList.add(0, log)
        if (currentList.size > 200) {
            currentList.removeAt(currentList.size - 1)
        }
        _logsList.value = currentList
    }

    /**
     * Writes only the change since the last flush; for example, counts of 1030 against a mark of
     * 1000 add 30 and move the mark to 1030, and with no change nothing is written.
     */
    @Synchronized
    private fun persistStatsDelta() {
        val deltaBlocked = currentBlockedCount - lastPersistedBlocked
        val deltaTotal = currentTotalCount - lastPersistedTotal
        if (deltaBlocked > 0 || deltaTotal > 0) {
            prefs.addStats(deltaBlocked, deltaTotal)
            lastPersistedBlocked += deltaBlocked
            lastPersistedTotal += deltaTotal
        }
    }

    /**
     * appBlockedCounts is copied with toMap so the published snapshot does not change as counting
     * continues.
     */
    private fun updateStats() {
        _statsState.value = AdBlockStats(
            totalQueries = currentTotalCount,
            blockedQueries = currentBlockedCount,
            startTimeMs = serviceStartTime,
            appBlockedCounts = appBlockedCounts.toMap()
        )
        
        // Flush stats to persist disk counter every 25 queries
        if (currentTotalCount - lastPersistedTotal >= 25) {
            // With a mark of 1000 the flush happens at 1025, and the notification text is
            // refreshed only here, so it can lag by up to 24 queries.
            persistStatsDelta()
            val notification = buildNotification(currentBlockedCount, currentTotalCount)
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Reached from the stop action, setup failure, onRevoke and onDestroy, so it can run more than
     * once for a single session.
     */
    private fun stopVpn() {
        isWorking = false
        _isVpnRunning.value = false
        // Clearing the flag keeps a sticky restart from turning protection back on.
        prefs.isProtectionEnabled = false
        
        // Ensure all accumulated query stats get written to persistent memory space before shutting down
        persistStatsDelta()
        
        try {
            // Closing the descriptor makes the blocked read in runPacketLoop throw; since
            // isWorking is already false, that is not logged.
            vpnInterface?.close()
        } catch (e: Exception) {}
        vpnInterface = null

        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i("AdBlockerVpn", "D54 Reklam Engelleyici durduruldu.")
    }

    /**
     * Low importance with badge, vibration and lights off keeps the persistent notification quiet;
     * it is called on every start.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "D54 Reklam Koruması",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Reklam engelleme servisi durumu"
            setShowBadge(false)
            enableVibration(false)
            enableLights(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * Request codes 0 and 1 keep the activity and stop PendingIntents distinct; the stop action
     * delivers ACTION_STOP to onStartCommand.
     */
    private fun buildNotification(blocked: Long, total: Long): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(this, AdBlockerVpnService::class.java).setAction(ACTION_STOP)
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // A total of zero shows the idle text instead of counts.
        val content = if (total == 0L) {
            "Koruma aktif • Reklam ve izleyiciler sessizce filtreleniyor"
        } else {
            "$blocked reklam engellendi ($total toplam sorgu)"
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("D54 Reklam Engelleyici Aktif")
            .setContentText(content)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .addAction(android.R.drawable.ic_delete, "Durdur", stopPendingIntent)
            .setSilent(prefs.silentNotification)
            .build()
    }

    override fun onDestroy() {
        stopVpn()
        scope.cancel()
        upstreamPool.shutdown()
        // Cleared after stopping so resetLiveStats falls back to resetting only the published
        // snapshot.
        activeServiceInstance = null
        super.onDestroy()
    }

    /**
     * Called when the VPN permission is withdrawn; stopVpn also clears the enabled flag so the
     * service does not resume on its own.
     */
    override fun onRevoke() {
        stopVpn()
        super.onRevoke()
    }
}
