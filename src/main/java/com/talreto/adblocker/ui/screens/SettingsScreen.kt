/*
 * Renders the settings screen as a scrolling list: DNS choice, boot-start and silent-notification
 * switches, a battery-optimization shortcut, a stats reset and an info line. All settings values
 * come in as parameters, and every change goes back out through callbacks, so the screen keeps no
 * copy of any setting. The only state it owns is which of its two dialogs is open. The private
 * item composables draw single rows, and the last function opens the system battery-optimization
 * screens.
 */
package com.talreto.adblocker.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talreto.adblocker.R
import com.talreto.adblocker.model.DnsServerOption
import com.talreto.adblocker.ui.theme.Emerald500
import com.talreto.adblocker.ui.theme.Red400
import com.talreto.adblocker.ui.theme.Slate400
import com.talreto.adblocker.ui.theme.Slate800
import com.talreto.adblocker.ui.theme.Slate900

/**
 * Each switch and radio button shows exactly the value passed in. A change only appears after the
 * caller updates its state and recomposes this screen with the new value.
 */
@Composable
fun SettingsScreen(
    currentDns: DnsServerOption,
    autoStartBoot: Boolean,
    silentNotif: Boolean,
    onSelectDns: (DnsServerOption) -> Unit,
    onToggleAutoStart: (Boolean) -> Unit,
    onToggleSilentNotif: (Boolean) -> Unit,
    onResetStats: () -> Unit
) {
    val context = LocalContext.current
    // Dialog visibility is kept with remember, so it survives recomposition but resets to closed
    // whenever this composable leaves composition. At most one of the two flags is set by the list
    // at a time, because each flag is opened by its own row.
    var showDnsDialog by remember { mutableStateOf(false) }
    var showResetDialog by remember { mutableStateOf(false) }

    // Each section sits in its own item block, so the order of the blocks is the order on screen.
    // The list has only horizontal padding, which is why the header adds its own top padding.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Slate900)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            SettingsHeaderItem()
        }

        // DNS Sunucu Seçimi
        item {
            // Tapping the summary only raises the flag. The dialog itself is composed after the
            // list, further down in this function.
            DnsSummaryItem(currentDns = currentDns, onOpenDialog = { showDnsDialog = true })
        }

        // Otomatik Başlatma ve Bildirim Durum Çubuğu
        item {
            BootAndNotificationItem(
                autoStartBoot = autoStartBoot,
                onToggleAutoStart = onToggleAutoStart,
                silentNotif = silentNotif,
                onToggleSilentNotif = onToggleSilentNotif
            )
        }

        // Pil Optimizasyonu
        item {
            BatteryOptimizationItem(context = context)
        }

        // İstatistikleri Sıfırla
        item {
            // The reset callback is not called here. It is reached only through the confirm button
            // of the reset dialog.
            ResetStatsItem(onOpenDialog = { showResetDialog = true })
        }

        item {
            SettingsInfoItem()
        }

        item {
            // Trailing blank space so the last text is not flush with the bottom edge when
            // scrolled to the end.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }

    // DNS Dialog
    if (showDnsDialog) {
        // The only button in this dialog is the confirm slot, and it is labelled as cancel and
        // just closes the dialog. A DNS choice is made by tapping an option row, not by a confirm
        // button.
        AlertDialog(
            onDismissRequest = { showDnsDialog = false },
            confirmButton = {
                TextButton(onClick = { showDnsDialog = false }) {
                    Text(stringResource(R.string.btn_cancel), color = Slate400, fontWeight = FontWeight.SemiBold)
                }
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One row is built for every DnsServerOption entry, in declaration order, so a
                    // new entry shows up here with no change to this code.
                    DnsServerOption.entries.forEach { opt ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The row click and the radio click do the same two things:
                                    // report the option, then close. Picking the option that is
                                    // already selected still calls onSelectDns with that same
                                    // value.
                                    onSelectDns(opt)
                                    showDnsDialog = false
                                }
                                .padding(vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(
                                selected = currentDns == opt,
                                onClick = {
                                    onSelectDns(opt)
                                    showDnsDialog = false
                                },
                                colors = RadioButtonDefaults.colors(selectedColor = Emerald500)
                            )
                            Spacer(modifier = Modifier.size(8.dp))
                            Column {
                                Text(opt.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                Text(opt.description, color = Slate400, fontSize = 11.sp)
                            }
                        }
                    }
                }
            },
            containerColor = Slate800,
            title = {
                Text(
                    stringResource(R.string.settings_dns_dialog_title),
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            }
        )
    }

    // Sıfırla Dialog
    if (showResetDialog) {
        // Stats are reset only by the red confirm button. Cancel, a tap outside the dialog or the
        // back press all just clear the flag and leave the stats as they were.
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        onResetStats()
                        showResetDialog = false
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Red400)
                ) {
                    Text(stringResource(R.string.reset_confirm), color = Color.White, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) {
                    Text(stringResource(R.string.btn_cancel), color = Slate400)
                }
            },
            containerColor = Slate800,
            title = {
                Text(
                    stringResource(R.string.settings_reset_dialog_title),
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(stringResource(R.string.settings_reset_dialog_text), color = Slate400)
            }
        )
    }
}

/**
 * The 20dp top padding gives the first list item space from the top edge, since the list pads only
 * the sides.
 */
@Composable
private fun SettingsHeaderItem() {
    Text(
        stringResource(R.string.settings_title),
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 20.dp)
    )
}

/**
 * The whole column, both title and current value, is one click target that opens the DNS dialog.
 * Only the chosen option's title is shown here, not its description.
 */
@Composable
private fun DnsSummaryItem(
    currentDns: DnsServerOption,
    onOpenDialog: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpenDialog)
            .padding(vertical = 8.dp)
    ) {
        Text(
            stringResource(R.string.settings_dns_title),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(currentDns.title, color = Slate400, fontSize = 12.sp)
    }
}

/**
 * Both switches are controlled: checked comes straight from the parameters, and onCheckedChange
 * passes the requested new value to the caller without changing anything locally.
 */
@Composable
private fun BootAndNotificationItem(
    autoStartBoot: Boolean,
    onToggleAutoStart: (Boolean) -> Unit,
    silentNotif: Boolean,
    onToggleSilentNotif: (Boolean) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.settings_auto_start),
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
            // The weight(1f) on the label takes up all free width, which pushes the switch to the
            // right edge of the row.
            Switch(checked = autoStartBoot, onCheckedChange = onToggleAutoStart)
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.settings_silent_notif),
                color = Color.White,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f)
            )
            Switch(checked = silentNotif, onCheckedChange = onToggleSilentNotif)
        }
    }
}

/**
 * Uses the context taken from LocalContext by the parent screen to start the system settings
 * activity when tapped.
 */
@Composable
private fun BatteryOptimizationItem(context: Context) {
    TextButton(onClick = { openBatteryOptimizationSettings(context) }) {
        Text(stringResource(R.string.settings_battery_optimization), color = Emerald500)
    }
}

@Composable
private fun ResetStatsItem(onOpenDialog: () -> Unit) {
    TextButton(onClick = onOpenDialog) {
        Text(stringResource(R.string.settings_reset_stats), color = Red400)
    }
}

/**
 * A small grey note shown as the last text item, above the trailing spacer.
 */
@Composable
private fun SettingsInfoItem() {
    Text(stringResource(R.string.settings_info), color = Slate400, fontSize = 11.sp)
}

/** Pil Optimizasyon Ayarları Sayfası Açar */
private fun openBatteryOptimizationSettings(context: Context) {
    // If the app is not yet exempt from battery optimization, it opens the per-app request screen,
    // with data in the form package:<packageName>. If it is already exempt, it opens the general
    // list of optimization settings instead.
    try {
        val intent = Intent()
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // This check picks which of the two screens opens. An app that is already exempt is sent
        // to the general list rather than asked again.
        if (!pm.isIgnoringBatteryOptimizations(context.packageName)) {
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:${context.packageName}")
        } else {
            intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
        }
        context.startActivity(intent)
    } catch (e: Exception) {
        // Any exception from the steps above, such as no activity handling the intent, falls back
        // to the top-level system Settings screen.
        context.startActivity(Intent(Settings.ACTION_SETTINGS))
    }
}
