package com.talreto.adblocker.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.talreto.adblocker.ui.theme.Emerald400
import com.talreto.adblocker.ui.theme.Slate400
import com.talreto.adblocker.ui.theme.Slate800
import com.talreto.adblocker.ui.theme.Slate900

// In tab order: 0 Home, 1 Scanner, 2 Logs, 3 Rules, 4 Settings, as MainContent's when numbers them.
private val tabs = listOf(
    "Ana Sayfa" to Icons.Default.Home,
    "Tarayıcı" to Icons.Default.Radar,
    "Kayıtlar" to Icons.Default.History,
    "Kurallar" to Icons.Default.FilterList,
    "Ayarlar" to Icons.Default.Settings
)

@Composable
fun MainBottomBar(
    selectedTab: MutableIntState,
    logsFilterBlockedOnly: MutableState<Boolean>,
    logsSearchQuery: MutableState<String>
) {
    NavigationBar(containerColor = Slate800) {
        tabs.forEachIndexed { index, (label, icon) ->
            NavigationBarItem(
                selected = selectedTab.intValue == index,
                onClick = {
                    // Logs opened from the bar show every entry, whatever filter or search Home's
                    // shortcuts last set.
                    if (index == 2) {
                        logsFilterBlockedOnly.value = false
                        logsSearchQuery.value = ""
                    }
                    selectedTab.intValue = index
                },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Slate900,
                    selectedTextColor = Emerald400,
                    indicatorColor = Emerald400,
                    unselectedIconColor = Slate400,
                    unselectedTextColor = Slate400
                )
            )
        }
    }
}
