/*
 * Renders the installed models as a vertical list of tappable rows, or a hint when the list is
 * empty. A row counts as active when its model's name equals selectedName, and that flag switches
 * its icon, border, tint and status text. Tapping a row passes its model to onSelect, and the
 * trash button passes it to onDelete. The list keeps no state of its own, so the caller must
 * change selectedName or models for a selection or removal to show.
 */
package com.briverix.vault.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.briverix.vault.R
import com.briverix.vault.core.llm.InstalledModel
import com.briverix.vault.ui.common.Hint
import com.briverix.vault.ui.theme.BlackboxPalette

@Composable
fun InstalledModelsList(
    models: List<InstalledModel>,
    selectedName: String?,
    onSelect: (InstalledModel) -> Unit,
    onDelete: (InstalledModel) -> Unit,
) {
    // Returning early leaves the hint on its own, with no empty Column behind it.
    if (models.isEmpty()) {
        Hint(stringResource(R.string.settings_model_none))
        return
    }
    Column(Modifier.fillMaxWidth()) {
        // Rows are matched by name, so a null selectedName leaves every row idle, and two models
        // sharing a name would both show as active.
        models.forEach { model ->
            val active = model.name == selectedName
            // One shape serves both the fill and the border, so the accent outline follows the
            // same rounded corners.
            val shape = RoundedCornerShape(14.dp)
            // clickable comes before padding, so the padded area also responds to taps, not just
            // the inner content.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(BlackboxPalette.glassFillStrong, shape)
                    .then(
                        if (active) {
                            // Only the active row gets the 1 dp accent border. Idle rows pass a
                            // bare Modifier, so then() adds nothing.
                            Modifier.border(
                                width = 1.dp,
                                color = BlackboxPalette.accent,
                                shape = shape,
                            )
                        } else {
                            Modifier
                        },
                    )
                    .clickable { onSelect(model) }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative; the status text below already states whether the model
                // is active.
                Icon(
                    imageVector = if (active) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (active) BlackboxPalette.accent else BlackboxPalette.textTertiary,
                )
                Spacer(Modifier.size(12.dp))
                // weight(1f) takes the leftover width, which keeps the delete button pinned at the
                // row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        text = model.name,
                        color = BlackboxPalette.textPrimary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(2.dp))
                    // 1,048,576 is 1024 × 1024, so a 4,194,304-byte model gives 4. That figure is
                    // the format argument for whichever status string is chosen.
                    Text(
                        // Size is shown in whole megabytes
                        text = stringResource(
                            if (active) R.string.model_active else R.string.model_idle,
                            model.sizeBytes / 1_048_576,
                        ),
                        color = if (active) BlackboxPalette.accentSoft else BlackboxPalette.textTertiary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The button takes its own tap, so deleting does not also select the row.
                IconButton(onClick = { onDelete(model) }) {
                    Icon(
                        imageVector = Icons.Outlined.Delete,
                        contentDescription = stringResource(R.string.settings_model_remove),
                        modifier = Modifier.size(18.dp),
                        tint = BlackboxPalette.danger,
                    )
                }
            }
            // The 8 dp gap follows every row, including the last one.
            Spacer(Modifier.height(8.dp))
        }
    }
}
