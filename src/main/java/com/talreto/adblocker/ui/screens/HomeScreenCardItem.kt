/*
 * Draws the home screen's protection card as one lazy-list item. It shows a circular power button,
 * a status headline and a hint line, and each of them switches colours and text on the isRunning
 * flag. The pulse scale arrives as a State, so reading its value during composition makes the card
 * recompose whenever the caller animates it. A tap on the button only invokes onToggleVpn; the
 * card never changes isRunning itself, so the caller must supply a new flag for the visuals to
 * change.
 */
package com.talreto.adblocker.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talreto.adblocker.ui.theme.Emerald400
import com.talreto.adblocker.ui.theme.Emerald500
import com.talreto.adblocker.ui.theme.Slate400
import com.talreto.adblocker.ui.theme.Slate700
import com.talreto.adblocker.ui.theme.Slate800

// ── Home screen composables ────────────────────────────────────────────────

internal class HomeScreenCardItem(
    private val isRunning: Boolean,
    private val pulseScale: State<Float>,
    private val onToggleVpn: () -> Unit,
) {
    /**
     * Declared as an operator extension on LazyItemScope, so the instance can only be invoked
     * where that receiver is available, such as inside an item block of a lazy list; the scope
     * itself is not otherwise used.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // The 24dp rounded Slate800 card is the backdrop that the stopped button's gradient blends
        // into.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Slate800),
        ) {
            // The pulse is applied to the 150dp button box through Modifier.scale, which works at
            // draw time and leaves the layout size unchanged, so the pulsing never pushes the
            // texts below it up or down.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // ── Power Button ──
                Box(
                    modifier = Modifier
                        .size(150.dp)
                        .scale(pulseScale.value),
                    contentAlignment = Alignment.Center,
                ) {
                    // Glow ring
                    if (isRunning) {
                        // The glow matches the outer 150dp box while the button is 126dp, which
                        // leaves a translucent halo (150 − 126) / 2 = 12dp wide around the button,
                        // and it is drawn only while running.
                        Box(
                            modifier = Modifier
                                .size(150.dp)
                                .clip(CircleShape)
                                .background(Emerald500.copy(alpha = 0.2f)),
                        )
                    }
                    // Main button
                    Box(
                        modifier = Modifier
                            .size(126.dp)
                            .clip(CircleShape)
                            .background(
                                brush = Brush.radialGradient(
                                    colors = if (isRunning) {
                                        // With no centre or radius given, the radial gradient
                                        // fills the button's own bounds, running from Emerald400
                                        // at the middle to a darker fixed green at the rim.
                                        listOf(Emerald400, Color(0xFF047857))
                                    } else {
                                        // Ends in Slate800, the card's own colour, so when stopped
                                        // the button edge fades into the card.
                                        listOf(Slate700, Slate800)
                                    },
                                )
                            )
                            .border(
                                width = 3.dp,
                                color = if (isRunning) Emerald400 else Slate700,
                                shape = CircleShape,
                            )
                            .clickable(onClick = onToggleVpn),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The content description names the action a tap will perform, stopping
                        // when running and starting when stopped, rather than the current state.
                        Icon(
                            imageVector = Icons.Default.PowerSettingsNew,
                            contentDescription = if (isRunning) "Korumayı Durdur" else "Korumayı Başlat",
                            modifier = Modifier.size(54.dp),
                            tint = if (isRunning) Color.White else Slate400,
                        )
                    }
                }

                // These 18dp separate the scaled button area from the headline.
                Spacer(modifier = Modifier.height(18.dp))

                // Status text
                Text(
                    text = if (isRunning) "KORUMA AKTİF" else "KORUMA KAPALI",
                    color = if (isRunning) Emerald400 else Slate400,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.2.sp,
                )

                // A smaller gap keeps the headline and the hint line visually grouped.
                Spacer(modifier = Modifier.height(6.dp))

                // Unlike the headline, this line stays Slate400 in both states; only its wording
                // changes, from what is being blocked to a prompt to tap.
                Text(
                    text = if (isRunning) "Görünür & gizli bannerlar, izleyiciler engelleniyor" else "Korumayı başlatmak için dokunun",
                    color = Slate400,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
