package com.briverix.vault.ui.vault

/** The vault screen's quick captures: each creates an entry, then opens what fills it. */
enum class QuickAction { PHOTO, VIDEO, AUDIO, TEXT }
