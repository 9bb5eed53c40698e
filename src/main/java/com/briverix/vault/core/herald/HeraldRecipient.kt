package com.briverix.vault.core.herald

import android.telephony.SmsMessage

/**
 * Один адресат вестника: куда ([target] — номер или адрес почты) и что отправить.
 * У каждого адресата своё сообщение.
 */
data class HeraldRecipient(
    /** Стабильный id, по нему экран находит адресата при правке и сохранении. */
    val id: String,
    val channel: HeraldChannel,
    val target: String,
    val message: String,
    /** Приложить зашифрованный архив передачи; действует только для писем. */
    val attachArchive: Boolean,
) {
    /** Есть и адресат, и текст: такого можно сохранить и отправить. */
    val complete: Boolean
        get() = target.isNotBlank() && message.isNotBlank()

    /**
     * Сколько SMS займёт сообщение. Считает сама система: кириллица уходит в UCS-2, и в одну
     * часть её влезает меньше, чем латиницы.
     */
    val smsParts: Int
        get() = SmsMessage.calculateLength(message, false)[0]
}
