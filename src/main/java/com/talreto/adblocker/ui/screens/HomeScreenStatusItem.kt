/*
 * Draws the header row of a lazy list item: a rounded gradient badge holding a security icon, then
 * the app title and a one-line status whose wording and colour follow a running flag fixed at
 * construction. The flag is a plain val read during composition, so showing a changed state needs
 * a new instance.
 */
package com.talreto.adblocker.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talreto.adblocker.ui.theme.Cyan400
import com.talreto.adblocker.ui.theme.Emerald400
import com.talreto.adblocker.ui.theme.Emerald500
import com.talreto.adblocker.ui.theme.Slate400
import com.talreto.adblocker.ui.theme.Slate900

/**
 * isRunning picks between the protected and disabled status text and colour, and cannot change for
 * the life of the object.
 */
class HomeScreenStatusItem(private val isRunning: Boolean) {

    /**
     * As a member extension on LazyItemScope, this can only be called where both this instance and
     * a lazy item scope are receivers, for example inside a with block within an item.
     */
    @Composable
    fun LazyItemScope.Content() {
        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The clip comes before the background, so the emerald-to-cyan gradient is painted
            // inside the 12 dp rounded corners rather than as a plain square.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.linearGradient(listOf(Emerald500, Cyan400))
                    ),
                contentAlignment = Alignment.Center
            ) {
                // A 26 dp icon centred in the 44 dp badge leaves a 9 dp margin on each side, and
                // the dark tint stands out against the bright gradient.
                Icon(
                    imageVector = Icons.Default.Security,
                    contentDescription = "Logo",
                    tint = Slate900,
                    modifier = Modifier.size(26.dp)
                )
            }

            Spacer(Modifier.width(12.dp))

            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    "D54 Reklam Engelleyici",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // When isRunning is true, the protected message shows in Emerald400, and when it
                // is false, the disabled message shows in muted Slate400.
                Text(
                    if (isRunning) "Tüm tarayıcı & uygulamalar korunuyor" else "Koruma devre dışı",
                    color = if (isRunning) Emerald400 else Slate400,
                    fontSize = 12.sp
                )
            }
        }

    }
}
