package com.briverix.vault.core.herald

/**
 * Пресеты SMTP-провайдеров для отправки архива по почте: хост, порт,
 * инструкция по паролю приложения и домены адресов каждого провайдера.
 */
enum class MailProvider(
    /** Стабильный id для хранения выбора в настройках. */
    val id: String,
    /** Имя провайдера, как его видит пользователь. */
    val label: String,
    /** Хост по протоколу SMTP. Пустой у `CUSTOM` — вписываем руками. */
    val host: String,
    /** Порт. 465 — SMTPS, шифрование с первого байта. */
    val port: Int,
    /** Куда идти за паролем приложения — у каждого провайдера свой путь к нему. */
    val instructions: String,
    /** Почтовые домены этого провайдера — для `forAddress`. */
    val domains: List<String>,
) {
    /**
     * Every preset uses port 465, so the connection is encrypted from the first byte.
     */
    GMAIL(
        id = "gmail",
        label = "Gmail",
        host = "smtp.gmail.com",
        port = 465,
        instructions = "Включите двухэтапную аутентификацию в аккаунте Google, затем создайте " +
            "пароль приложения на myaccount.google.com/apppasswords. Обычный пароль от аккаунта " +
            "SMTP не пропустит.",
        domains = listOf("gmail.com", "googlemail.com"),
    ),
    YANDEX(
        id = "yandex",
        label = "Яндекс",
        host = "smtp.yandex.ru",
        port = 465,
        instructions = "В Яндекс.Почте включите доступ по протоколу IMAP (Настройки → " +
            "Почтовые программы), затем создайте пароль приложения с типом «Почта» на id.yandex.ru → " +
            "Безопасность → Пароли приложений.",
        domains = listOf("yandex.ru", "yandex.com", "ya.ru", "yandex.by", "yandex.kz", "narod.ru"),
    ),
    MAILRU(
        id = "mailru",
        label = "Mail.ru",
        host = "smtp.mail.ru",
        port = 465,
        instructions = "Создайте пароль для внешнего приложения на id.mail.ru → Безопасность → " +
            "Пароли для внешних приложений.",
        domains = listOf("mail.ru", "inbox.ru", "bk.ru", "list.ru", "internet.ru"),
    ),
    /**
     * The empty host and empty domain list mean forAddress never returns CUSTOM; the host must be
     * entered by hand.
     */
    CUSTOM(
        id = "custom",
        label = "Свой сервер",
        host = "",
        port = 465,
        instructions = "Порт 465 — шифрование сразу при подключении, 587 — STARTTLS. Открытый " +
            "SMTP не поддерживается: письмо с архивом не должно идти по незащищённому каналу.",
        domains = emptyList(),
    );

    /** Ручной ввод адреса и порта, а не заполнение готового пресета. */
    val manual: Boolean get() = this == CUSTOM

    companion object {
        /** Все провайдеры в порядке показа. */
        val presets: List<MailProvider> get() = listOf(GMAIL, YANDEX, MAILRU, CUSTOM)

        /** Обратный путь от сохранённого id к провайдеру; незнакомое — первый по списку, а не падение. */
        fun byId(id: String?): MailProvider = presets.firstOrNull { it.id == id } ?: GMAIL

        /**
         * Угадать провайдера по домену адреса. `null`, если домена нет или он
         * не относится ни к одному пресету.
         */
        fun forAddress(address: String): MailProvider? {
            val domain = address.substringAfterLast('@', "").trim().lowercase()
            if (domain.isEmpty()) return null
            // Matching is exact, so a subdomain such as "smtp.mail.ru" matches no preset.
            return presets.firstOrNull { domain in it.domains }
        }
    }
}
