/*
 * Checks the Kurallar tab. The rule count it shows must equal the non-blank, non-comment lines of
 * the gzipped asset adblock_rules.bin. Entries typed into the blacklist and whitelist fields must
 * reach both the stored preferences and the shared FilterEngine. The add helper types into the
 * field labelled "<list> alan adı" and presses that list's button.
 */
package com.talreto.adblocker

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.talreto.adblocker.filter.FilterEngine
import java.util.zip.GZIPInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesScreenTest : AppUiTest() {
    private fun add(list: String, text: String) {
        compose.onNode(hasSetTextAction() and hasText("$list alan adı")).performTextInput(text)
        compose.onNodeWithText(if (list == "Beyaz Liste") "Beyaz listeye ekle" else "Kara listeye ekle").performClick()
    }

    @Test
    fun showsTheRuleCountAndKeepsBothLists() {
        launch()
        tab("Kurallar")
        // Trims each line and skips blanks and lines starting with #; the screen's number must
        // come out the same.
        val rules = GZIPInputStream(app.assets.open("adblock_rules.bin")).bufferedReader().readLines()
            .map { it.trim() }.count { it.isNotEmpty() && !it.startsWith("#") }
        compose.onNodeWithText("$rules").assertIsDisplayed()

        val engine = FilterEngine.getInstance(app)
        // Padding and mixed case are stored as the trimmed, lower-cased "ads.example.com".
        add("Kara Liste", " Ads.Example.COM ")
        assertEquals(setOf("ads.example.com"), prefs.customBlacklist)
        assertTrue(engine.isBlocked("ads.example.com"))
        // With the name in both lists, the whitelist wins and isBlocked turns false.
        add("Beyaz Liste", " Ads.Example.COM ")
        assertEquals(setOf("ads.example.com"), prefs.customWhitelist)
        assertFalse(engine.isBlocked("ads.example.com"))
        // Each list's row has its own remove button, and the two share this content description.
        compose.onAllNodesWithContentDescription("ads.example.com kaldır").assertCountEquals(2)

        // Input of only spaces adds nothing to the blacklist.
        add("Kara Liste", "   ")
        assertEquals(setOf("ads.example.com"), prefs.customBlacklist)

        // The whitelist's entry comes first.
        compose.onAllNodesWithContentDescription("ads.example.com kaldır").onFirst().performClick()
        assertEquals(emptySet<String>(), prefs.customWhitelist)
        compose.onAllNodesWithContentDescription("ads.example.com kaldır").assertCountEquals(1)
        // With the whitelist entry gone, the blacklist entry that remains blocks the name again.
        assertTrue(engine.isBlocked("ads.example.com"))
    }
}
