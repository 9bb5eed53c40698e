/*
 * Draws a rounded track of equal-width text tabs with one index highlighted. The caller owns the
 * selection: it passes selectedIndex in and decides in onSelect whether to change it, so the
 * control keeps no state of its own. An index outside the list, such as -1 from indexOf, leaves
 * every segment unpicked.
 */
package com.briverix.vault.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.briverix.vault.ui.theme.BlackboxPalette

/** A row of equal segments, one of them picked; tapping another reports its index. */
@Composable
fun SegmentedControl(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // The 3 dp inner padding keeps the picked segment's 10 dp corners inside the track's 12 dp
    // corners.
    Row(
        Modifier
            .fillMaxWidth()
            .background(BlackboxPalette.glassFill, RoundedCornerShape(12.dp))
            .padding(3.dp),
    ) {
        // Each label gets one segment; an empty list draws only the track.
        options.forEachIndexed { index, label ->
            val picked = index == selectedIndex
            // weight(1f) gives every segment the same width whatever its label's length. Tapping
            // the segment that is already picked also calls onSelect with its own index.
            Box(
                Modifier
                    .weight(1f)
                    .background(if (picked) BlackboxPalette.accent else Color.Transparent, RoundedCornerShape(10.dp))
                    .selectable(selected = picked, role = Role.Tab, onClick = { onSelect(index) })
                    .padding(vertical = 8.dp, horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Picked text is white on the accent fill; the others use secondary text on a
                // transparent background.
                Text(
                    label,
                    color = if (picked) Color.White else BlackboxPalette.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
