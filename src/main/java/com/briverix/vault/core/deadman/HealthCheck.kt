package com.briverix.vault.core.deadman

import android.content.Intent

/**
 * Один пункт проверки состояния: что проверено, результат и
 * необязательное действие для исправления.
 */
data class HealthCheck(
    val id: String,
    val title: String,
    val detail: String,
    val level: HealthLevel,
    val fixIntent: Intent? = null,
    val fixLabel: String = "Открыть",
)
