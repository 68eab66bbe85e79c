/*
 * Clicks each bottom tab in turn and checks for a heading that only that tab shows, ending on Ana
 * Sayfa, whose protection-off text is also what launch shows first.
 */
package com.talreto.adblocker

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class NavigationTest : AppUiTest() {
    @Test
    fun eachTabShowsItsOwnContent() {
        launch()
        compose.onNodeWithText("KORUMA KAPALI").assertIsDisplayed()
        for ((label, content) in listOf(
            "Tarayıcı" to "Uygulama Tarayıcı",
            "Kayıtlar" to "Sorgu Kayıtları",
            "Kurallar" to "Filtre Kuralları",
            "Ayarlar" to "DNS Sunucusu",
            "Ana Sayfa" to "KORUMA KAPALI"
        )) {
            tab(label)
            compose.onNodeWithText(content).assertIsDisplayed()
        }
    }
}
