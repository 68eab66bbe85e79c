package com.talreto.adblocker

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.talreto.adblocker.data.PreferencesManager
import com.talreto.adblocker.filter.FilterEngine
import com.talreto.adblocker.model.AdBlockStats
import com.talreto.adblocker.service.AdBlockerVpnService
import com.talreto.adblocker.stubs.ShadowSocketOwners
import com.talreto.adblocker.stubs.TunnelDevice
import com.talreto.adblocker.ui.MainActivity
import java.net.DatagramPacket
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

val app: Application get() = ApplicationProvider.getApplicationContext()
val prefs: PreferencesManager get() = PreferencesManager(app)

/** Statics outlive a Robolectric test: each test starts without the last one's engine and service state. */
fun resetAppState() {
    FilterEngine::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    for ((name, value) in listOf("_isVpnRunning" to false, "_statsState" to AdBlockStats(), "_logsList" to emptyList<Any>())) {
        @Suppress("UNCHECKED_CAST")
        val flow = AdBlockerVpnService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableStateFlow<Any>
        flow.value = value
    }
    ShadowSocketOwners.owners.clear()
}

fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

fun waitForRules() = waitFor("the rules") { FilterEngine.getInstance(app).isReady.value }

/** Plays the system's part for the service intent that the app sent last. */
fun startSentService(): ServiceController<AdBlockerVpnService> {
    val intent = shadowOf(app).nextStartedService ?: error("the app started no service")
    return Robolectric.buildService(AdBlockerVpnService::class.java, intent).create().startCommand(0, 1)
}

fun ServiceController<AdBlockerVpnService>.deliver(intent: Intent?): ServiceController<AdBlockerVpnService> =
    withIntent(intent).startCommand(0, 2)

/** An IPv4/UDP DNS query from 10.54.0.2:clientPort to the tunnel's resolver 10.54.0.1:53. */
fun dnsQuery(name: String, type: Int = 1, id: Int = 0x1234, clientPort: Int = 40000): ByteArray {
    val qname = ByteBuffer.allocate(name.length + 2)
    name.split('.').forEach { qname.put(it.length.toByte()).put(it.toByteArray()) }
    qname.put(0)
    val dns = ByteBuffer.allocate(12 + qname.position() + 4)
        .putShort(id.toShort()).putShort(0x0100).putShort(1).putShort(0).putShort(0).putShort(0)
        .put(qname.array(), 0, qname.position()).putShort(type.toShort()).putShort(1).array()
    return ByteBuffer.allocate(28 + dns.size)
        .put(byteArrayOf(0x45, 0)).putShort((28 + dns.size).toShort()).putInt(0).put(byteArrayOf(64, 17, 0, 0))
        .put(byteArrayOf(10, 54, 0, 2)).put(byteArrayOf(10, 54, 0, 1))
        .putShort(clientPort.toShort()).putShort(53).putShort((8 + dns.size).toShort()).putShort(0).put(dns).array()
}

/** Writes a packet into the interface as an app would and returns the reply the service writes back. */
fun exchange(packet: ByteArray): ByteArray {
    val socket = TunnelDevice.current!!.peer.socket().apply { soTimeout = 8000 }
    socket.send(DatagramPacket(packet, packet.size))
    val reply = DatagramPacket(ByteArray(1500), 1500)
    socket.receive(reply)
    return reply.data.copyOf(reply.length)
}

fun replyId(reply: ByteArray) = ((reply[28].toInt() and 0xFF) shl 8) or (reply[29].toInt() and 0xFF)
fun rcode(reply: ByteArray) = reply[31].toInt() and 0x0F
/** The address of an A reply's single answer, its last four bytes. */
fun answer(reply: ByteArray): String = reply.takeLast(4).joinToString(".") { (it.toInt() and 0xFF).toString() }

/** Installs an app in Robolectric's package manager; with launcher, it shows in the launcher. */
fun installApp(pkg: String, label: String, uid: Int = 0, launcher: Boolean = true, flags: Int = 0, configure: PackageInfo.() -> Unit = {}) {
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        versionName = "2.1"
        applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid; nonLocalizedLabel = label; this.flags = flags }
        configure()
    })
    if (uid != 0) pm.setPackagesForUid(uid, pkg)
    if (launcher) {
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}

/** MainActivity as the user meets it, with the app's statics reset and notifications allowed. */
@RunWith(RobolectricTestRunner::class)
abstract class AppUiTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var activity: MainActivity

    @Before
    fun resetApp() {
        resetAppState()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun launch() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        waitForRules()
        compose.waitForIdle()
    }

    fun tab(label: String) = compose.onNode(hasText(label) and isSelectable()).performClick()

    /** The power button with VPN consent already given, and the service started as the system would. */
    fun startProtection(): ServiceController<AdBlockerVpnService> {
        ShadowVpnService.setPrepareResult(null)
        compose.onNodeWithContentDescription("Korumayı Başlat").performClick()
        return startSentService().also { compose.waitForIdle() }
    }

    /** Protection started from Home, with three queries: a listed name, one from app Oyun's socket, one other. */
    fun startWithThreeQueries(): ServiceController<AdBlockerVpnService> {
        installApp("com.example.game", "Oyun", uid = 10100)
        ShadowSocketOwners.owners[42000] = 10100
        launch()
        return startProtection().also {
            exchange(dnsQuery("doubleclick.net"))
            exchange(dnsQuery("news.example.org", clientPort = 42000))
            exchange(dnsQuery("mail.example.org"))
        }
    }
}
