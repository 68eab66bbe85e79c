/*
 * Drives the Kayıtlar tab after startWithThreeQueries has sent three DNS queries through the
 * tunnel: doubleclick.net and mail.example.org from the unowned port 40000, and news.example.org
 * from port 42000, which is mapped to app Oyun's uid. The first test checks the count label, the
 * toggle filter and the text search. The second opens a row's actions and checks their effect on
 * stored preferences, on later DNS answers and on the activity started. Each test destroys the
 * service controller it got back.
 */
package com.talreto.adblocker

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.talreto.adblocker.model.AppFirewallAction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LogsScreenTest : AppUiTest() {
    /**
     * The tab is opened only after the three queries, so the log already holds all three entries
     * when it first shows.
     */
    private fun logsWithOneAppEntry() = startWithThreeQueries().also { tab("Kayıtlar") }

    @Test
    fun filtersAndSearchesTheServiceEntries() {
        val service = logsWithOneAppEntry()
        compose.onNodeWithText("3 kayıt").assertIsDisplayed()
        // The filter switch is the only toggleable node here; turning it on leaves doubleclick.net
        // alone, and the second click restores all 3 entries before the search starts.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("1 kayıt").assertIsDisplayed()
        compose.onNodeWithText("doubleclick.net").assertIsDisplayed()
        compose.onNode(isToggleable()).performClick()

        val search = compose.onNode(hasSetTextAction())
        // Upper-case "MAIL" still finds mail.example.org, so the search ignores case.
        search.performTextInput("MAIL")
        compose.onNodeWithText("1 kayıt").assertIsDisplayed()
        compose.onNodeWithText("mail.example.org").assertIsDisplayed()
        search.performTextClearance()
        // "oyun" appears in no domain, yet news.example.org matches, so the search also covers the
        // label of the app that owns the query.
        search.performTextInput("oyun")
        compose.onNodeWithText("news.example.org").assertIsDisplayed()
        compose.onNodeWithText("1 kayıt").assertIsDisplayed()
        search.performTextClearance()
        compose.onNodeWithText("3 kayıt").assertIsDisplayed()
        search.performTextInput("yok.example")
        compose.onNodeWithText("Eşleşen kayıt yok").assertIsDisplayed()
        service.destroy()
    }

    @Test
    fun rowActionsTakeEffect() {
        val service = logsWithOneAppEntry()
        compose.onNodeWithText("doubleclick.net").performClick()
        // doubleclick.net's query came from port 40000, which has no owner, so its row offers no
        // app action such as Tamamen Engelle.
        compose.onNodeWithText("Tamamen Engelle").assertDoesNotExist()
        compose.onNodeWithText("Beyaz listeye ekle").performClick()
        assertEquals(setOf("doubleclick.net"), prefs.customWhitelist)
        assertEquals("192.0.2.20", answer(exchange(dnsQuery("doubleclick.net"))))

        compose.onAllNodesWithText("news.example.org").onFirst().performClick()
        compose.onNodeWithText("Kara listeye ekle").performClick()
        // Port 42000 keeps this query owned by Oyun's uid; the blacklist entry alone makes the
        // answer 0.0.0.0.
        assertEquals("0.0.0.0", answer(exchange(dnsQuery("news.example.org", clientPort = 42000))))

        // The query just sent logs another news.example.org row, so onFirst picks one of the
        // matches.
        compose.onAllNodesWithText("news.example.org").onFirst().performClick()
        compose.onNodeWithText("Tamamen Engelle").performClick()
        // The action is stored against the package that owns uid 10100, com.example.game, not
        // against the domain.
        assertEquals(AppFirewallAction.BLOCK_COMPLETELY, prefs.getAppAction("com.example.game"))
        compose.onAllNodesWithText("news.example.org").onFirst().performClick()
        compose.onNodeWithText("Uygulamayı kaldır").performClick()
        // Robolectric records the started uninstall activity instead of running it; it must carry
        // ACTION_DELETE and a package: URI.
        val uninstall = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.example.game", uninstall.dataString)
        service.destroy()
    }
}
