package com.briverix.vault.core.deadman

import java.time.Instant

/**
 * Публичное состояние дедлок-свитча, которое показывает экран.
 */
sealed interface DeadMansState {
    /** Не включён. */
    data object Disarmed : DeadMansState

    /** Активен, до предупреждения ещё есть время. */
    data class Armed(val daysUntilWarning: Long, val daysUntilRelease: Long) : DeadMansState

    /** Скоро сработает. */
    data class Warning(val daysUntilRelease: Long) : DeadMansState

    /** Окно тишины истекло. */
    data class Triggered(val at: Instant) : DeadMansState
}
