package com.talreto.adblocker.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.talreto.adblocker.ui.theme.Cyan400
import com.talreto.adblocker.ui.theme.Emerald500
import com.talreto.adblocker.ui.theme.Red400
import com.talreto.adblocker.ui.theme.Slate400
import com.talreto.adblocker.ui.theme.Slate800
import com.talreto.adblocker.ui.theme.Slate900

@Composable
fun RulesScreen(
    rulesCount: Int,
    whitelist: Set<String>,
    blacklist: Set<String>,
    onAddWhitelist: (String) -> Unit,
    onRemoveWhitelist: (String) -> Unit,
    onAddBlacklist: (String) -> Unit,
    onRemoveBlacklist: (String) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Slate900)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { ScreenTitle("Filtre Kuralları") }
        item {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Slate800, RoundedCornerShape(16.dp))
                    .padding(16.dp)
            ) {
                Text("$rulesCount", color = Cyan400, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Text("engelleme kuralı yüklendi", color = Slate400, fontSize = 12.sp)
            }
        }
        item {
            DomainListSection("Beyaz Liste", "Beyaz listeye ekle", Emerald500, whitelist, onAddWhitelist, onRemoveWhitelist)
        }
        item {
            DomainListSection("Kara Liste", "Kara listeye ekle", Red400, blacklist, onAddBlacklist, onRemoveBlacklist)
        }
        item { Spacer(modifier = Modifier.height(24.dp)) }
    }
}

@Composable
private fun DomainListSection(
    title: String,
    addLabel: String,
    accent: Color,
    entries: Set<String>,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit
) {
    var input by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(title)
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            label = { Text("$title alan adı") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The stored lists clean the entry and ignore a blank one.
        Button(
            onClick = { onAdd(input); input = "" },
            colors = ButtonDefaults.buttonColors(containerColor = accent)
        ) {
            Text(addLabel, color = Slate900, fontWeight = FontWeight.SemiBold)
        }
        if (entries.isEmpty()) {
            Text("Liste boş", color = Slate400, fontSize = 12.sp)
        }
        entries.sorted().forEach { domain ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(domain, color = Color.White, fontSize = 13.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { onRemove(domain) }) {
                    Icon(Icons.Default.Delete, contentDescription = "$domain kaldır", tint = Slate400)
                }
            }
        }
    }
}
