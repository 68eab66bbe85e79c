package com.talreto.adblocker.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talreto.adblocker.model.AppFirewallAction
import com.talreto.adblocker.model.DnsQueryLog
import com.talreto.adblocker.ui.theme.Emerald400
import com.talreto.adblocker.ui.theme.Emerald500
import com.talreto.adblocker.ui.theme.Red400
import com.talreto.adblocker.ui.theme.Slate400
import com.talreto.adblocker.ui.theme.Slate800
import com.talreto.adblocker.ui.theme.Slate900

@Composable
fun LogsScreen(
    logs: List<DnsQueryLog>,
    filterBlockedOnly: Boolean,
    initialSearchQuery: String,
    onWhitelistDomain: (String) -> Unit,
    onBlacklistDomain: (String) -> Unit,
    onSetAppAction: (String, AppFirewallAction) -> Unit,
    onUninstallApp: (String) -> Unit
) {
    // Keyed on the values passed in, so a shortcut from Home that sets new ones starts afresh.
    var searchQuery by remember(initialSearchQuery) { mutableStateOf(initialSearchQuery) }
    var blockedOnly by remember(filterBlockedOnly) { mutableStateOf(filterBlockedOnly) }
    var selectedLog by remember { mutableStateOf<DnsQueryLog?>(null) }

    // logs is already newest first.
    val query = searchQuery.trim()
    val filtered = logs.filter { log ->
        (!blockedOnly || log.isBlocked) && (query.isEmpty() ||
            log.domain.contains(query, ignoreCase = true) ||
            log.appName?.contains(query, ignoreCase = true) == true)
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Slate900)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { ScreenTitle("Sorgu Kayıtları") }
        item {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                label = { Text("Alan adı veya uygulama ara") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Yalnızca engellenenler", color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Switch(checked = blockedOnly, onCheckedChange = { blockedOnly = it })
            }
        }
        item {
            Text("${filtered.size} kayıt", color = Slate400, fontSize = 12.sp)
        }

        if (filtered.isEmpty()) {
            item { Text("Eşleşen kayıt yok", color = Slate400, fontSize = 13.sp) }
        }
        items(filtered) { log ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Slate800, RoundedCornerShape(12.dp))
                    .clickable { selectedLog = log }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(log.domain, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        listOfNotNull(log.getFormattedTime(), log.queryType, log.appName).joinToString(" • "),
                        color = Slate400,
                        fontSize = 11.sp
                    )
                }
                Text(
                    if (log.isBlocked) "ENGELLENDİ" else "İZİN VERİLDİ",
                    color = if (log.isBlocked) Red400 else Emerald400,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        item { Spacer(modifier = Modifier.height(24.dp)) }
    }

    // Every action closes the dialog; app actions are offered only when the entry's app is known.
    selectedLog?.let { log ->
        val close = { selectedLog = null }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = close) { Text("Kapat", color = Slate400) }
            },
            containerColor = Slate800,
            title = { Text(log.domain, color = Color.White, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    TextButton(onClick = { onWhitelistDomain(log.domain); close() }) {
                        Text("Beyaz listeye ekle", color = Emerald500)
                    }
                    TextButton(onClick = { onBlacklistDomain(log.domain); close() }) {
                        Text("Kara listeye ekle", color = Red400)
                    }
                    log.packageName?.let { pkg ->
                        Text(log.appName ?: pkg, color = Slate400, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                        AppFirewallAction.entries.forEach { action ->
                            TextButton(onClick = { onSetAppAction(pkg, action); close() }) {
                                Text(action.label(), color = Color.White)
                            }
                        }
                        TextButton(onClick = { onUninstallApp(pkg); close() }) {
                            Text("Uygulamayı kaldır", color = Red400)
                        }
                    }
                }
            }
        )
    }
}
