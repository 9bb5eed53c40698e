package com.briverix.vault.core.herald

import android.content.Context
import com.briverix.vault.core.state.DeviceStateStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Настройки вестника: адресаты, ящик для отправки писем, отметка об уже состоявшейся
 * рассылке и итог последней проверки.
 *
 * Лежат в [DeviceStateStore], как и состояние дедлок-свитча: фоновая проверка читает их,
 * пока сейф заперт и ключа базы в памяти нет.
 */
class HeraldSettings(context: Context) {

    private val store = DeviceStateStore(context.applicationContext)

    /** Все сохранённые адресаты в порядке добавления, и готовые, и нет. */
    var recipients: List<HeraldRecipient>
        get() = store.getString(KEY_RECIPIENTS)?.let(::decode) ?: emptyList()
        set(value) = store.put(KEY_RECIPIENTS, encode(value))

    var mailProvider: MailProvider
        get() = MailProvider.byId(store.getString(KEY_PROVIDER))
        set(value) = store.put(KEY_PROVIDER, value.id)

    /** Сервер для [MailProvider.CUSTOM]; у пресетов берётся их собственный. */
    var customHost: String
        get() = store.getString(KEY_HOST) ?: ""
        set(value) = store.put(KEY_HOST, value)

    /** Порт для [MailProvider.CUSTOM] в том виде, как его ввели. */
    var customPort: String
        get() = store.getString(KEY_PORT) ?: MailProvider.CUSTOM.port.toString()
        set(value) = store.put(KEY_PORT, value)

    /** Адрес ящика; он же логин SMTP и отправитель писем. */
    var smtpUser: String
        get() = store.getString(KEY_USER) ?: ""
        set(value) = store.put(KEY_USER, value)

    /** Пароль приложения для SMTP. */
    var smtpPassword: String
        get() = store.getString(KEY_PASSWORD) ?: ""
        set(value) = store.put(KEY_PASSWORD, value)

    /** Сервер, к которому подключается отправка: свой у CUSTOM, иначе хост пресета. */
    val mailHost: String
        get() = mailProvider.let { if (it.manual) customHost.trim() else it.host }

    /** Порт подключения; `null`, если у своего сервера введено не число. */
    val mailPort: Int?
        get() = mailProvider.let { provider ->
            if (provider.manual) customPort.trim().toIntOrNull()?.takeIf { it in 1..65535 }
            else provider.port
        }

    /**
     * Вестник уже разослал сообщения по-настоящему. Пока отметка стоит, повторной рассылки
     * нет; снимает её только владелец.
     */
    var delivered: Boolean
        get() = store.getBoolean(KEY_DELIVERED, false)
        set(value) = store.put(KEY_DELIVERED, value)

    /** Время и итог последней тестовой рассылки, как их показывает экран; пусто — не было. */
    var lastCheck: String
        get() = store.getString(KEY_LAST_CHECK) ?: ""
        set(value) = store.put(KEY_LAST_CHECK, value)

    /** Кому уйдут сообщения при срабатывании: только готовые адресаты. */
    fun plan(): HeraldPlan {
        val ready = recipients.filter { it.complete }
        return HeraldPlan(
            smsRecipients = ready.filter { it.channel == HeraldChannel.SMS },
            mailRecipients = ready.filter { it.channel == HeraldChannel.EMAIL },
            mailAccountReady = smtpUser.isNotBlank() && smtpPassword.isNotEmpty() &&
                mailHost.isNotEmpty() && mailPort != null,
        )
    }

    private fun encode(list: List<HeraldRecipient>): String = JSONArray().apply {
        list.forEach { recipient ->
            put(
                JSONObject()
                    .put(FIELD_ID, recipient.id)
                    .put(FIELD_CHANNEL, recipient.channel.name)
                    .put(FIELD_TARGET, recipient.target)
                    .put(FIELD_MESSAGE, recipient.message)
                    .put(FIELD_ATTACH, recipient.attachArchive),
            )
        }
    }.toString()

    /** Нечитаемая запись даёт пустой список, а не падение фоновой проверки. */
    private fun decode(json: String): List<HeraldRecipient> = runCatching {
        val array = JSONArray(json)
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            HeraldRecipient(
                id = item.getString(FIELD_ID),
                channel = HeraldChannel.valueOf(item.getString(FIELD_CHANNEL)),
                target = item.optString(FIELD_TARGET),
                message = item.optString(FIELD_MESSAGE),
                attachArchive = item.optBoolean(FIELD_ATTACH),
            )
        }
    }.getOrDefault(emptyList())

    private companion object {
        const val KEY_RECIPIENTS = "herald.recipients"
        const val KEY_PROVIDER = "herald.mail.provider"
        const val KEY_HOST = "herald.mail.host"
        const val KEY_PORT = "herald.mail.port"
        const val KEY_USER = "herald.mail.user"
        const val KEY_PASSWORD = "herald.mail.password"
        const val KEY_DELIVERED = "herald.delivered"
        const val KEY_LAST_CHECK = "herald.last.check"

        const val FIELD_ID = "id"
        const val FIELD_CHANNEL = "channel"
        const val FIELD_TARGET = "target"
        const val FIELD_MESSAGE = "message"
        const val FIELD_ATTACH = "attach"
    }
}
