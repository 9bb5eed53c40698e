/*
 * Compose screens for editing the Herald recipients and the mailbox that sends their mail.
 * RecipientsCard splits the caller's list by channel and draws a RecipientCard for each recipient.
 * Every edit to a target, message or attachment switch goes up through onChange as a whole new
 * copy of the recipient, so the caller owns the list and the screen shows whatever list comes
 * back. A RecipientCard keeps only its own open or collapsed state; saving reports the id and then
 * collapses the card. MailAccountCard works the other way: it holds field edits locally until its
 * button hands all four values over.
 */
package com.briverix.vault.ui.deadman

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.MarkEmailRead
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.briverix.vault.R
import com.briverix.vault.core.herald.HeraldChannel
import com.briverix.vault.core.herald.HeraldRecipient
import com.briverix.vault.core.herald.MailProvider
import com.briverix.vault.ui.common.GlassCard
import com.briverix.vault.ui.common.SegmentedControl
import com.briverix.vault.ui.common.Hint
import com.briverix.vault.ui.common.SectionTitle
import com.briverix.vault.ui.common.ToggleRow
import com.briverix.vault.ui.theme.BlackboxPalette

/** Longest preview of a recipient's message shown when collapsed, in characters. */
private const val PREVIEW_CHARS = 60

/**
 * The Herald editor: the SMS and e-mail recipients, grouped by channel, each with its own
 * message. [onRemove] removes without asking; [onSave] is called from a recipient's save button.
 */
@Composable
internal  fun RecipientsCard(
    recipients: List<HeraldRecipient>,
    savedId: String?,
    onAdd: (HeraldChannel) -> Unit,
    onChange: (HeraldRecipient) -> Unit,
    onSave: (String) -> Unit,
    onRemove: (String) -> Unit,
) {
    // Each filter keeps the caller's order within its channel, and both lists are rebuilt on every
    // recomposition.
    val sms = recipients.filter { it.channel == HeraldChannel.SMS }
    val email = recipients.filter { it.channel == HeraldChannel.EMAIL }
    GlassCard {
        SectionTitle(stringResource(R.string.settings_herald))
        Spacer(Modifier.height(8.dp))
        Hint(stringResource(R.string.settings_herald_hint))
        Spacer(Modifier.height(16.dp))

        // -- SMS ---------------------------------------------------------------------------
        ChannelHeader(
            title = stringResource(R.string.herald_channel_sms),
            note = stringResource(R.string.herald_channel_sms_note),
        )
        Spacer(Modifier.height(10.dp))
        // The empty hint gets the same trailing spacer as a card, so the add button sits at the
        // same distance in both cases.
        if (sms.isEmpty()) {
            Hint(stringResource(R.string.herald_empty_sms))
            Spacer(Modifier.height(10.dp))
        } else {
            // Each card's onRemove is bound to its own id. saved is true only where the id equals
            // savedId, so a null savedId marks no card.
            sms.forEach { recipient ->
                RecipientCard(
                    recipient = recipient,
                    saved = savedId == recipient.id,
                    onChange = onChange,
                    onSave = onSave,
                    onRemove = { onRemove(recipient.id) },
                )
                Spacer(Modifier.height(10.dp))
            }
        }
        // onAdd reports only the channel. The new recipient appears once the caller passes back a
        // list that contains it.
        AddButton(stringResource(R.string.herald_add_sms)) { onAdd(HeraldChannel.SMS) }

        // This gap separates the SMS group from the e-mail group.
        Spacer(Modifier.height(20.dp))

        // -- E-mail ------------------------------------------------------------------------
        ChannelHeader(
            title = stringResource(R.string.herald_channel_email),
            note = stringResource(R.string.herald_channel_email_note),
        )
        Spacer(Modifier.height(10.dp))
        if (email.isEmpty()) {
            Hint(stringResource(R.string.herald_empty_email))
            Spacer(Modifier.height(10.dp))
        } else {
            email.forEach { recipient ->
                RecipientCard(
                    recipient = recipient,
                    saved = savedId == recipient.id,
                    onChange = onChange,
                    onSave = onSave,
                    onRemove = { onRemove(recipient.id) },
                )
                Spacer(Modifier.height(10.dp))
            }
        }
        AddButton(stringResource(R.string.herald_add_email)) { onAdd(HeraldChannel.EMAIL) }
    }
}

/** A channel's name, with what happens to a message sent down it said plainly under it. */
@Composable
private fun ChannelHeader(title: String, note: String) {
    Column(Modifier) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall,
            color = BlackboxPalette.accentSoft,
        )
        Spacer(Modifier.height(4.dp))
        Hint(note)
    }
}

/**
 * One recipient: target, remove control, message, the SMS part count or the attachment
 * switch, and a save button. A recipient that is not complete starts open; saving collapses
 * it to a preview, and tapping the preview reopens it.
 */
@Composable
private fun RecipientCard(
    recipient: HeraldRecipient,
    saved: Boolean,
    onChange: (HeraldRecipient) -> Unit,
    onSave: (String) -> Unit,
    onRemove: () -> Unit,
) {
    // An incomplete recipient starts open for editing.
    var open by remember(recipient.id) { mutableStateOf(!recipient.complete) }
    // Because open is remembered per recipient.id, it survives edits, which arrive as copies with
    // the same id. It starts again from the recipient's complete flag only when a different id
    // reaches this slot.
    Column(
        Modifier
            .fillMaxWidth()
            .background(BlackboxPalette.glassFillStrong, RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        // The mark depends only on savedId from the caller, so it shows whether the card is open
        // or collapsed. It stays until the caller changes savedId.
        if (saved) {
            SavedMark()
            Spacer(Modifier.height(10.dp))
        }

        // A collapsed card shows no fields, so edits can only happen after it is reopened.
        if (!open) {
            // -- Collapsed: a short preview, tapped to reopen ---------------------------------
            CollapsedRecipient(
                recipient = recipient,
                onExpand = { open = true },
                onRemove = onRemove,
            )
        } else {
            // -- Target, remove -------------------------------------------------------------
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f)) {
                    // The target is trimmed on every change, so a typed space disappears at once.
                    // The placeholder and keyboard both follow the channel.
                    RecipientField(
                        value = recipient.target,
                        onValueChange = { onChange(recipient.copy(target = it.trim())) },
                        placeholder = stringResource(
                            if (recipient.channel == HeraldChannel.SMS) R.string.herald_target_phone
                            else R.string.herald_target_email,
                        ),
                        keyboardType = if (recipient.channel == HeraldChannel.SMS) KeyboardType.Phone
                        else KeyboardType.Email,
                        singleLine = true,
                    )
                }
                Spacer(Modifier.size(6.dp))
                IconButton(onClick = onRemove) {
                    Icon(
                        Icons.Rounded.Delete,
                        contentDescription = stringResource(R.string.herald_remove),
                        tint = BlackboxPalette.danger,
                    )
                }
            }

            // -- The message ---------------------------------------------------------------
            Spacer(Modifier.height(8.dp))
            // The message is passed up untrimmed and may span several lines, unlike the target.
            RecipientField(
                value = recipient.message,
                onValueChange = { onChange(recipient.copy(message = it)) },
                placeholder = stringResource(R.string.herald_message_for),
                keyboardType = KeyboardType.Text,
                singleLine = false,
            )

            // -- The counter / the attachment switch ---------------------------------------
            when (recipient.channel) {
                // smsParts comes from the recipient itself. The hint appears only from two parts
                // up; for example, smsParts 3 formats the parts string with 3, while 1 shows
                // nothing.
                HeraldChannel.SMS -> if (recipient.smsParts > 1) {
                    Spacer(Modifier.height(6.dp))
                    Hint(stringResource(R.string.herald_sms_parts, recipient.smsParts))
                }
                // E-mail recipients always show the attachment switch, which is never disabled.
                // Flipping it goes up as a copy with attachArchive changed.
                HeraldChannel.EMAIL -> {
                    Spacer(Modifier.height(6.dp))
                    ToggleRow(
                        label = stringResource(R.string.herald_attach),
                        checked = recipient.attachArchive,
                        enabled = true,
                        onCheckedChange = { onChange(recipient.copy(attachArchive = it)) },
                    )
                }
            }

            // -- Save ---------------------------------------------------------------------
            Spacer(Modifier.height(12.dp))
            // The id is reported before the card collapses, and the card collapses whatever onSave
            // does. Because the button stays disabled until the recipient is complete, an
            // incomplete recipient can never be collapsed this way.
            Button(
                onClick = { onSave(recipient.id); open = false },
                enabled = recipient.complete,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = BlackboxPalette.accent, contentColor = Color.White,
                ),
            ) {
                Text(stringResource(R.string.herald_save))
            }
            // The warning shows under exactly the same condition that disables the save button.
            if (!recipient.complete) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.herald_incomplete),
                    style = MaterialTheme.typography.bodySmall,
                    color = BlackboxPalette.warning,
                )
            }
        }
    }
}

/**
 * A collapsed recipient: its target and the first line of its message (at most
 * [PREVIEW_CHARS] characters), plus the SMS part count when it needs several. Tapping the
 * row reopens it; the remove button stays available.
 */
@Composable
private fun CollapsedRecipient(
    recipient: HeraldRecipient,
    onExpand: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onExpand), // fillMaxWidth first, so tapping anywhere opens it
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                text = recipient.target,
                style = MaterialTheme.typography.bodyMedium,
                color = BlackboxPalette.textPrimary,
            )
            Spacer(Modifier.height(2.dp))
            // For an empty message, lineSequence yields one empty line, so first() returns an
            // empty string rather than throwing. For a message of "Hello" then a newline then
            // "world", the preview is "Hello"; a first line of 100 characters is cut to 60.
            Text(
                text = recipient.message.lineSequence().first().take(PREVIEW_CHARS),
                style = MaterialTheme.typography.bodySmall,
                color = BlackboxPalette.textTertiary,
                maxLines = 1,
            )
            // The part count uses the same more-than-one rule as the open card.
            if (recipient.channel == HeraldChannel.SMS && recipient.smsParts > 1) {
                Spacer(Modifier.height(2.dp))
                Hint(stringResource(R.string.herald_sms_parts, recipient.smsParts))
            }
        }
        // The edit label sits inside the clickable row, so it carries no handler of its own;
        // tapping it expands the card like any other part of the row.
        Text(
            text = stringResource(R.string.herald_edit),
            style = MaterialTheme.typography.bodySmall,
            color = BlackboxPalette.accent,
        )
        Spacer(Modifier.size(4.dp))
        // The icon button takes its own tap, so tapping delete calls onRemove rather than
        // expanding the card.
        IconButton(onClick = onRemove) {
            Icon(
                Icons.Rounded.Delete,
                contentDescription = stringResource(R.string.herald_remove),
                tint = BlackboxPalette.danger,
            )
        }
    }
}

/** A small confirmation shown on the recipient that was just saved. */
@Composable
private fun SavedMark() {
    // The box spans the card's width, with the text centred inside.
    Box(
        Modifier
            .fillMaxWidth()
            .background(BlackboxPalette.glassFill, RoundedCornerShape(10.dp))
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.herald_saved),
            style = MaterialTheme.typography.bodySmall,
            color = BlackboxPalette.accentSoft,
        )
    }
}

/**
 * The sending mailbox: provider choice, address, password and, for a manual provider, host
 * and port. Edits stay local, seeded from [address]/[password]/[host]/[port] and reset when
 * those change, until the button hands them to [onSave]. The button is disabled while [busy].
 */
@Composable
internal fun MailAccountCard(
    provider: MailProvider,
    address: String,
    password: String,
    host: String,
    port: String,
    busy: Boolean,
    onProviderChange: (MailProvider) -> Unit,
    onSave: (address: String, password: String, host: String, port: String) -> Unit,
) {
    // Each local copy is remembered against its own parameter. Typing changes only the copy; when
    // the caller passes a new value for one parameter, that copy alone resets and drops its
    // unsaved edit. For example, a new address replaces localAddress while a half-typed
    // localPassword is kept.
    var localAddress by remember(address) { mutableStateOf(address) }
    var localPassword by remember(password) { mutableStateOf(password) }
    var localHost by remember(host) { mutableStateOf(host) }
    var localPort by remember(port) { mutableStateOf(port) }
    // The order of presets defines the segment order, and segment indices map straight back into
    // this list.
    val presets = MailProvider.presets
    GlassCard {
        SectionTitle(stringResource(R.string.mailbox_title))
        Spacer(Modifier.height(10.dp))
        // indexOf returns -1 for a provider that is not in presets; coercing it to 0 makes the
        // first segment look selected. A provider change goes to the caller at once, unlike the
        // text fields.
        SegmentedControl(
            options = presets.map { it.label },
            selectedIndex = presets.indexOf(provider).coerceAtLeast(0),
            onSelect = { onProviderChange(presets[it]) },
        )
        Spacer(Modifier.height(12.dp))
        RecipientField(
            value = localAddress,
            onValueChange = { localAddress = it.trim() },
            placeholder = stringResource(R.string.mailbox_address),
            keyboardType = KeyboardType.Email,
        )
        Spacer(Modifier.height(8.dp))
        // The password is not trimmed and is masked on screen. It is not routed through
        // RecipientField so that it can take the password transformation.
        OutlinedTextField(
            value = localPassword,
            onValueChange = { localPassword = it },
            placeholder = { Text(stringResource(R.string.mailbox_password), color = BlackboxPalette.textTertiary) },
            visualTransformation = PasswordVisualTransformation(),
            // A password keyboard neither suggests nor learns what is typed.
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = fieldColors(),
        )
        // Host and port fields appear only for a manual provider. Their local values are still
        // passed to onSave for every provider.
        if (provider.manual) {
            Spacer(Modifier.height(8.dp))
            RecipientField(
                value = localHost,
                onValueChange = { localHost = it.trim() },
                placeholder = stringResource(R.string.mailbox_host),
                keyboardType = KeyboardType.Uri,
            )
            Spacer(Modifier.height(8.dp))
            // The port stays a trimmed string here, and nothing in this code converts or
            // range-checks it.
            RecipientField(
                value = localPort,
                onValueChange = { localPort = it.trim() },
                placeholder = stringResource(R.string.mailbox_port),
                keyboardType = KeyboardType.Number,
            )
        }
        Spacer(Modifier.height(10.dp))
        // The instructions text comes from the selected provider and changes with it.
        Hint(provider.instructions)
        Spacer(Modifier.height(10.dp))
        Text(
            text = stringResource(R.string.mailbox_warning),
            style = MaterialTheme.typography.bodySmall,
            color = BlackboxPalette.warning,
        )
        Spacer(Modifier.height(12.dp))
        // The button hands over the current local values and does not clear them afterwards. While
        // busy it is disabled, so it cannot be pressed again while a save is under way.
        Button(
            onClick = { onSave(localAddress, localPassword, localHost, localPort) },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = BlackboxPalette.accent,
                contentColor = Color.White,
            ),
        ) {
            // The icon has no content description because the text label beside it names the
            // action.
            Icon(Icons.Rounded.MarkEmailRead, contentDescription = null)
            Spacer(Modifier.size(8.dp))
            Text(stringResource(R.string.mailbox_save))
        }
    }
}

/** The "add a recipient" button, labelled with text rather than a bare glyph. */
@Composable
private fun AddButton(text: String, onClick: () -> Unit) {
    // The button spans the card's width and uses the card's strong fill instead of the accent
    // colour, so it looks different from a save button.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = BlackboxPalette.glassFillStrong,
            contentColor = BlackboxPalette.accentSoft,
        ),
    ) { Text(text) }
}

/** The one text field every recipient field shares, so the message and the target read alike. */
@Composable
private fun RecipientField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    singleLine: Boolean = true,
) {
    // Autocorrect is off for every shared field, including the multi-line message. keyboardType
    // only selects the on-screen keyboard, and the value passes to onValueChange unchanged.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        placeholder = { Text(placeholder, color = BlackboxPalette.textTertiary) },
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            autoCorrectEnabled = false,
        ),
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = fieldColors(),
    )
}

/**
 * The container colour is the same whether a field is focused or not. The border shows in accent
 * only while focused and is transparent otherwise. Both RecipientField and the password field use
 * these colours.
 */
@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = BlackboxPalette.glassFill,
    unfocusedContainerColor = BlackboxPalette.glassFill,
    cursorColor = BlackboxPalette.accent,
    focusedBorderColor = BlackboxPalette.accent,
    unfocusedBorderColor = Color.Transparent,
)
