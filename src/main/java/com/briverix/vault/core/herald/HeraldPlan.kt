package com.briverix.vault.core.herald

/**
 * Что вестник разошлёт при срабатывании: готовые адресаты по каналам и готовность ящика,
 * с которого уходят письма.
 */
data class HeraldPlan(
    val smsRecipients: List<HeraldRecipient>,
    val mailRecipients: List<HeraldRecipient>,
    /** Адрес, пароль приложения, сервер и порт заданы. Принимает ли их сервер — не проверяется. */
    val mailAccountReady: Boolean,
)
