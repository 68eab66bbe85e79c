package com.talreto.adblocker.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talreto.adblocker.model.AdBlockStats
import com.talreto.adblocker.model.DnsQueryLog
import com.talreto.adblocker.ui.theme.Cyan400
import com.talreto.adblocker.ui.theme.Emerald400
import com.talreto.adblocker.ui.theme.Red400
import com.talreto.adblocker.ui.theme.Slate400
import com.talreto.adblocker.ui.theme.Slate800
import com.talreto.adblocker.ui.theme.Slate900
import java.util.Locale

@Composable
fun HomeScreen(
    isRunning: Boolean,
    stats: AdBlockStats,
    rulesCount: Int,
    logs: List<DnsQueryLog>,
    onToggleVpn: () -> Unit,
    onOpenLogs: (filterBlockedOnly: Boolean) -> Unit,
    onOpenRules: () -> Unit,
    onOpenAppLogs: (appName: String) -> Unit
) {
    // The power button pulses only while protection runs; stopped, it keeps its normal size.
    val pulseScale: State<Float> = if (isRunning) {
        rememberInfiniteTransition(label = "pulse").animateFloat(
            initialValue = 1f,
            targetValue = 1.06f,
            animationSpec = infiniteRepeatable(tween(1200), RepeatMode.Reverse),
            label = "pulseScale"
        )
    } else {
        remember { mutableFloatStateOf(1f) }
    }
    val topApps = stats.appBlockedCounts.entries.sortedByDescending { it.value }.take(5)

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Slate900)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // New instances on every composition, so a changed isRunning reaches both items.
        item {
            with(HomeScreenStatusItem(isRunning)) { Content() }
        }
        item {
            with(HomeScreenCardItem(isRunning, pulseScale, onToggleVpn)) { invoke() }
        }

        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                StatCard("Toplam Sorgu", stats.totalQueries.toString(), Cyan400, Modifier.weight(1f)) { onOpenLogs(false) }
                StatCard("Engellenen", stats.blockedQueries.toString(), Red400, Modifier.weight(1f)) { onOpenLogs(true) }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                StatCard("Engelleme Oranı", "%${stats.blockPercentage}", Emerald400, Modifier.weight(1f))
                StatCard(
                    "Veri Tasarrufu",
                    String.format(Locale.US, "%.1f MB", stats.estimatedDataSavedMb),
                    Emerald400,
                    Modifier.weight(1f)
                )
            }
        }
        item {
            StatCard("Engelleme Kuralı", rulesCount.toString(), Cyan400, Modifier.fillMaxWidth(), onOpenRules)
        }

        if (topApps.isNotEmpty()) {
            item { SectionTitle("En Çok Engellenen Uygulamalar") }
            items(topApps) { (appName, count) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Slate800, RoundedCornerShape(12.dp))
                        .clickable { onOpenAppLogs(appName) }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(appName, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text("$count engellendi", color = Red400, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        item { SectionTitle("Son Sorgular") }
        if (logs.isEmpty()) {
            item { Text("Henüz sorgu yok", color = Slate400, fontSize = 13.sp) }
        }
        items(logs.take(5)) { log ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(log.domain, color = Color.White, fontSize = 13.sp)
                    Text(log.getFormattedTime(), color = Slate400, fontSize = 11.sp)
                }
                Text(
                    if (log.isBlocked) "Engellendi" else "İzin verildi",
                    color = if (log.isBlocked) Red400 else Emerald400,
                    fontSize = 12.sp
                )
            }
        }

        item { Spacer(modifier = Modifier.height(24.dp)) }
    }
}

@Composable
private fun StatCard(title: String, value: String, accent: Color, modifier: Modifier, onClick: (() -> Unit)? = null) {
    Card(
        modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Slate800)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(title, color = Slate400, fontSize = 12.sp)
            Text(value, color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun ScreenTitle(title: String) {
    Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 20.dp))
}

@Composable
internal fun SectionTitle(title: String) {
    Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}
