/*
 * Stateless Compose building blocks for settings screens, all coloured from BlackboxPalette. Every
 * control receives its current value and reports edits through a callback, so the caller must hold
 * the state and pass the new value back before anything on screen changes. Both text fields share
 * the same 12dp rounded shape and the palette from settingsFieldColors. DaysRow turns a list of
 * numbers into labels for SegmentedControl.
 */
package com.briverix.vault.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.briverix.vault.ui.theme.BlackboxPalette

@Composable
fun SectionTitle(text: String) = Text(
    text,
    color = BlackboxPalette.textPrimary,
    style = MaterialTheme.typography.titleMedium
)

@Composable
fun Hint(text: String) = Text(
    text,
    color = BlackboxPalette.textTertiary,
    style = MaterialTheme.typography.bodySmall
)

/**
 * The switch does not move on its own: it redraws only when the caller passes a new checked value.
 * When enabled is false, Material's Switch ignores taps and never calls onCheckedChange.
 */
@Composable
fun ToggleRow(label: String, checked: Boolean, enabled: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // SpaceBetween pushes the label to the left edge and the switch to the right edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = BlackboxPalette.textPrimary, style = MaterialTheme.typography.titleMedium)
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = BlackboxPalette.accent,
                uncheckedThumbColor = BlackboxPalette.textSecondary,
                uncheckedTrackColor = BlackboxPalette.glassFillStrong
            )
        )
    }
}

/**
 * If selected is not in options, indexOf returns -1 and is raised to 0. With options [7, 30, 90]
 * and selected 14, the 7 segment looks picked, but onSelect is not called until the user taps a
 * segment.
 */
@Composable
fun DaysRow(label: String, selected: Int, options: List<Int>, onSelect: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Hint(label)
        Spacer(Modifier.size(6.dp))
        // Segments show the option values; the picked index is mapped back to its value.
        SegmentedControl(options.map { it.toString() }, options.indexOf(selected).coerceAtLeast(0), { onSelect(options[it]) })
    }
}

/**
 * Masking is display-only: onChange gets the typed text unchanged, and value is shown as
 * dots.
 */
@Composable
fun SecretField(value: String, onChange: (String) -> Unit, label: String) {
    val fieldShape = RoundedCornerShape(12.dp)
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        // A password keyboard neither suggests nor learns what is typed.
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
        placeholder = { Text(label, color = BlackboxPalette.textTertiary) },
        shape = fieldShape,
        colors = settingsFieldColors()
    )
}

/**
 * This field looks the same as SecretField but shows its text and uses the default keyboard.
 * Setting singleLine to false lets the text wrap over several lines.
 */
@Composable
fun PlainField(value: String, onValueChange: (String) -> Unit, placeholder: String, singleLine: Boolean = true) {
    val fieldShape = RoundedCornerShape(12.dp)
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = singleLine,
        placeholder = { Text(placeholder, color = BlackboxPalette.textTertiary) },
        shape = fieldShape,
        colors = settingsFieldColors()
    )
}

/**
 * Both fields call this, so their look changes together. The border is transparent until the field
 * has focus, when the accent outline appears, and the fill stays the same in both states.
 */
@Composable
private fun settingsFieldColors() = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = BlackboxPalette.glassFill,
    unfocusedContainerColor = BlackboxPalette.glassFill,
    focusedBorderColor = BlackboxPalette.accent,
    unfocusedBorderColor = Color.Transparent,
    cursorColor = BlackboxPalette.accent
)
