/*
 * Draws a full-width rounded panel that screens fill with a column of content. It takes no
 * modifier, so callers cannot change its width, padding or gaps.
 */
package com.briverix.vault.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.briverix.vault.ui.theme.BlackboxPalette

/** A frosted card: translucent fill, a faint edge, its content stacked with even gaps. */
@Composable
fun GlassCard(content: @Composable ColumnScope.() -> Unit) {
    // One shape serves both the fill and the border, so the edge follows the same 20 dp corners as
    // the background.
    val shape = RoundedCornerShape(20.dp)
    // Padding comes after background and border in the chain, so the 16 dp inset lies inside the
    // drawn card, not around it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(BlackboxPalette.glassFill, shape)
            .border(1.dp, BlackboxPalette.glassStroke, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}
