package com.briverix.vault.data.db.model

/**
 * How the user initiated an Emergency AI Chat session.
 */
enum class EmergencyTrigger { QUICK_SETTINGS_TILE, LOCK_SCREEN, APP_SHORTCUT, IN_APP, UNKNOWN }
