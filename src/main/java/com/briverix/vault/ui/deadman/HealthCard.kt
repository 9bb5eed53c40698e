/*
 * Shows a card that lists health checks, each with a status icon, a title, a detail line and an
 * optional repair button, plus a summary hint and a recheck button. The composable keeps no state
 * of its own. It derives everything from the checks list and hands the recheck request back
 * through onRecheck, so the caller must supply a new list to update the card. Repair buttons go
 * through the private Context.open helper, which arms SystemDialogGuard before launching the
 * settings screen and disarms it only when the launch fails.
 */
package com.briverix.vault.ui.deadman

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.briverix.vault.R
import com.briverix.vault.core.deadman.HealthCheck
import com.briverix.vault.core.deadman.HealthLevel
import com.briverix.vault.core.security.SystemDialogGuard
import com.briverix.vault.ui.common.GlassCard
import com.briverix.vault.ui.common.Hint
import com.briverix.vault.ui.common.SectionTitle
import com.briverix.vault.ui.theme.BlackboxPalette

/**
 * A read-only health panel: every check and its status. A row whose check carries a fix gets a
 * repair button that opens the corresponding system screen.
 */
@Composable
fun HealthCard(checks: List<HealthCheck>, onRecheck: () -> Unit) {
    val ctx = LocalContext.current
    // Only PROBLEM counts here, so a list of OK, UNKNOWN and UNKNOWN gives 0 and still shows the
    // all-good hint.
    val problemCount = checks.count { it.level == HealthLevel.PROBLEM }

    GlassCard {
        SectionTitle(stringResource(R.string.health_title))
        Spacer(Modifier.height(8.dp))
        Hint(
            if (problemCount == 0) stringResource(R.string.health_all_good)
            else stringResource(R.string.health_problems, problemCount),
        )
        Spacer(Modifier.height(12.dp))

        checks.forEach { check ->
            Row(verticalAlignment = Alignment.Top) {
                // This when is used as an expression over HealthLevel, so adding a level means
                // adding a branch here or the file stops compiling.
                val (icon, tint) = when (check.level) {
                    HealthLevel.OK -> Icons.Outlined.CheckCircle to BlackboxPalette.accentSoft
                    HealthLevel.PROBLEM -> Icons.Outlined.ErrorOutline to BlackboxPalette.danger
                    HealthLevel.UNKNOWN -> Icons.Outlined.HelpOutline to BlackboxPalette.warning
                }
                Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.padding(top = 2.dp).size(18.dp))
                Spacer(Modifier.size(10.dp))
                // Weight 1f gives the text column all the width left after the icon and spacer, so
                // long details wrap instead of pushing the row wider.
                Column(modifier = Modifier.weight(1f)) {
                    Text(check.title, style = MaterialTheme.typography.bodyMedium, color = BlackboxPalette.textPrimary)
                    Spacer(Modifier.height(2.dp))
                    Text(check.detail, style = MaterialTheme.typography.bodySmall, color = BlackboxPalette.textTertiary)
                    // The property is copied into a local so the null check can smart-cast it, and
                    // the click lambda receives a non-null Intent.
                    val fix = check.fixIntent
                    if (fix != null) {
                        // Zero horizontal padding keeps the button label lined up with the title
                        // and detail text above it.
                        TextButton(
                            onClick = { ctx.open(fix) },
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                        ) { Text(check.fixLabel, color = BlackboxPalette.accent) }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        TextButton(onClick = onRecheck) { Text(stringResource(R.string.health_recheck)) }
    }
}

/**
 * Launches a system settings screen with [SystemDialogGuard] armed. A missing handler or a
 * security restriction is swallowed, and the guard is cleared again in that case.
 */
private fun Context.open(intent: Intent) {
    // The guard is armed before startActivity so it is already set when the system screen comes
    // up. On a successful launch this helper leaves it armed.
    SystemDialogGuard.begin()
    try {
        // Using FLAG_ACTIVITY_NEW_TASK lets the launch work from a Context that is not an
        // Activity, such as the one taken from LocalContext.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // No screen opened, so the guard armed above is cleared right away.
        SystemDialogGuard.end()
    } catch (e: SecurityException) {
        SystemDialogGuard.end()
    }
}
