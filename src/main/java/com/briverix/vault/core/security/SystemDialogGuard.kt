package com.briverix.vault.core.security

import java.util.concurrent.atomic.AtomicInteger

/**
 * Отмечает «выход в доверенное системное окно» — диалог разрешения, камеру или выбор файла.
 *
 * Счётчик, а не флаг, — чтобы маршруты, открывающие диалоги «внахлёст», не сбрасывали чужой учёт.
 */
object SystemDialogGuard {

    private val active = AtomicInteger(0)

    val isActive: Boolean get() = active.get() > 0

    fun begin() {
        active.incrementAndGet()
    }

    fun end() {
        // Clamped at zero so an unmatched end() never drives the count negative and hides a later
        // begin().
        active.updateAndGet { current -> if (current > 0) current - 1 else 0 }
    }

    /** Сбрасывает учёт целиком. */
    fun reset() {
        active.set(0)
    }
}
