/*
 * Renders the about card on the settings screen inside a glass card. It shows a title, a developer
 * line, the build version, two tappable contact rows and a closing note. Each row is a text button
 * whose click builds an intent (dial or view) and hands it to open, which brackets the launch with
 * the system dialog guard. ContactRow takes its leading icon as a composable that receives a
 * color, so both rows share one layout and one accent tint.
 */
package com.briverix.vault.ui.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.briverix.vault.BuildConfig
import com.briverix.vault.R
import com.briverix.vault.core.security.SystemDialogGuard
import com.briverix.vault.ui.common.GlassCard
import com.briverix.vault.ui.common.Hint
import com.briverix.vault.ui.common.SectionTitle
import com.briverix.vault.ui.theme.BlackboxPalette

/**
 * The tel scheme makes ACTION_DIAL open the dialer with this number filled in, rather than placing
 * the call.
 */
private const val PHONE_URI = "tel:+70000000000"
/**
 * Passed to ACTION_VIEW, so the system picks which installed app opens it.
 */
private const val SITE_URL = "https://company.example"

/**
 * Карточка «О приложении»: разработчик, версия, контакты и дисклеймер.
 */
@Composable
fun AboutCard() {
    val context = LocalContext.current
    GlassCard {
        SectionTitle(stringResource(R.string.about_title))
        Spacer(Modifier.height(8.dp))
        Hint(stringResource(R.string.about_developer))
        Spacer(Modifier.height(2.dp))
        // VERSION_NAME is passed as a format argument, so the shown version follows the build
        // without editing string resources.
        Hint(stringResource(R.string.about_version, BuildConfig.VERSION_NAME))
        Spacer(Modifier.height(8.dp))

        val phone = stringResource(R.string.about_phone)
        // Keyed on context, so the same lambda instance reaches the row across recompositions and
        // is rebuilt only when the context changes.
        val onCall = remember(context) {
            {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(PHONE_URI))
                open(context, intent)
            }
        }
        // The row supplies the tint, and the lambda only chooses which icon draws with it.
        ContactRow(label = phone, leading = { LeadingCallIcon(it) }, onClick = onCall)

        val site = stringResource(R.string.about_site)
        val onOpenSite = remember(context) {
            {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(SITE_URL))
                open(context, intent)
            }
        }
        ContactRow(label = site, leading = { LeadingLinkIcon(it) }, onClick = onOpenSite)

        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.about_note),
            color = BlackboxPalette.textTertiary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ContactRow(
    label: String,
    leading: @Composable (Color) -> Unit,
    onClick: () -> Unit,
) {
    TextButton(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The accent color goes to the icon and to the label below, so both share one tint.
            leading(BlackboxPalette.accent)
            Spacer(Modifier.size(10.dp))
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(
                    text = label,
                    color = BlackboxPalette.accent,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

private fun open(context: Context, intent: Intent) {
    // Guard держится, пока открыт внешний экран. Если обработчика интента
    // нет, экран не откроется — guard снимаем сразу.
    SystemDialogGuard.begin()
    try {
        // ActivityNotFoundException is the only failure caught here. After a successful start,
        // this function returns with the guard still begun.
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        SystemDialogGuard.end()
    }
}

/** Иконка перед строкой с телефоном. */
@Composable
private fun LeadingCallIcon(tint: Color) {
    Icon(
        painter = painterResource(R.drawable.ic_brand_lockbottom),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = tint,
    )
}

@Composable
private fun LeadingLinkIcon(tint: Color) {
    // Uses the same 18 dp size and caller-given tint as the call icon, so both contact rows line
    // up.
    Icon(
        painter = painterResource(R.drawable.ic_brand_lockbottom),
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = tint,
    )
}
