package com.briverix.vault.core.security

/**
 * Варианты задержки автоблокировки приватного пространства. [seconds] — сколько бездействие
 * хранилища может длиться (ещё открытое) до автоматического запирания; 0 — немедленно.
 */
enum class AutoLockDelay(val seconds: Long) {
    IMMEDIATE(0),
    HALF_MINUTE(30),
    MINUTE(60),
    FIVE_MINUTES(300),
    FIFTEEN_MINUTES(900);

    companion object {
        /**
         * Any stored value not listed here, e.g. 45, falls back to IMMEDIATE, the strictest
         * setting.
         */
        fun fromSeconds(seconds: Long): AutoLockDelay =
            entries.firstOrNull { it.seconds == seconds } ?: IMMEDIATE
    }
}
