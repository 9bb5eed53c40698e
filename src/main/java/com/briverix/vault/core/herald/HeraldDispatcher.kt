package com.briverix.vault.core.herald

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SmsMessage
import androidx.core.content.ContextCompat
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import java.io.File
import java.util.Date
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Вестник: рассылает каждому готовому адресату его сообщение — SMS через [SmsManager], письма
 * по SMTP с ящика из [HeraldSettings], с архивом передачи во вложении, если адресат его просит
 * и архив собран.
 *
 * Письма идут только по TLS: порт 587 — STARTTLS, обязательный; любой другой — шифрование с
 * первого байта. Сертификат сервера и его имя проверяются доверием системы; открытый SMTP
 * не поддерживается.
 *
 * После настоящей рассылки, которая хоть что-то доставила, ставится отметка
 * [HeraldSettings.delivered]; пока она стоит, повторной рассылки нет. Тестовая рассылка
 * помечает сообщения как тест и отметку не трогает.
 */
class HeraldDispatcher(context: Context) {

    private val appContext = context.applicationContext
    private val settings = HeraldSettings(appContext)

    /** Итог одной рассылки. */
    class Report(
        val smsSent: Int = 0,
        val smsFailed: Int = 0,
        val mailSent: Int = 0,
        val mailFailed: Int = 0,
        val isTest: Boolean = false,
        /** Рассылка не начиналась: отметка о доставке уже стоит. */
        val alreadyDelivered: Boolean = false,
        /** Причины сбоев, по одной на случай, без повторов. */
        val errors: List<String> = emptyList(),
    ) {
        val anythingDelivered: Boolean get() = smsSent + mailSent > 0

        fun summary(): String = when {
            alreadyDelivered -> "вестник уже разослал сообщения, повторно не отправляет"
            smsSent + smsFailed + mailSent + mailFailed == 0 ->
                (if (isTest) "тест: " else "") + "адресатов нет"
            else -> buildString {
                if (isTest) append("тест: ")
                append("SMS — ${smsSent} из ${smsSent + smsFailed}, ")
                append("писем — ${mailSent} из ${mailSent + mailFailed}")
                if (errors.isNotEmpty()) append(". Ошибки: ").append(errors.joinToString("; "))
            }
        }
    }

    /**
     * Разослать сообщения всем готовым адресатам. [archive] прикладывается к письмам тех, кто
     * его просит, если файл существует.
     */
    suspend fun dispatch(archive: File?, isTest: Boolean = false): Report =
        withContext(Dispatchers.IO) {
            // Periodic work, the alarm's check and a rehearsal can overlap; the lock keeps two of
            // them from both reading "not delivered" and sending twice.
            LOCK.withLock {
                if (!isTest && settings.delivered) return@withLock Report(alreadyDelivered = true)
                val plan = settings.plan()
                val errors = LinkedHashSet<String>()

                var smsSent = 0
                var smsFailed = 0
                if (plan.smsRecipients.isNotEmpty()) {
                    val manager = smsManager()
                    if (manager == null) {
                        smsFailed = plan.smsRecipients.size
                        errors += if (hasSmsPermission()) "SMS недоступны на устройстве"
                        else "нет разрешения на SMS"
                    } else {
                        plan.smsRecipients.forEach { recipient ->
                            runCatching { sendSms(manager, recipient, isTest) }
                                .onSuccess { smsSent++ }
                                .onFailure {
                                    smsFailed++
                                    errors += "SMS на ${recipient.target}: ${it.reason()}"
                                }
                        }
                    }
                }

                var mailSent = 0
                var mailFailed = 0
                if (plan.mailRecipients.isNotEmpty()) {
                    if (!plan.mailAccountReady) {
                        mailFailed = plan.mailRecipients.size
                        errors += "ящик для отправки не настроен"
                    } else {
                        val attachment = archive?.takeIf { it.isFile }
                        runCatching {
                            sendMail(plan.mailRecipients, attachment, isTest) { recipient, failure ->
                                if (failure == null) {
                                    mailSent++
                                } else {
                                    mailFailed++
                                    errors += "письмо на ${recipient.target}: ${failure.reason()}"
                                }
                            }
                        }.onFailure {
                            // No connection or no login: every letter not yet sent has failed.
                            mailFailed = plan.mailRecipients.size - mailSent
                            errors += "почтовый сервер: ${it.reason()}"
                        }
                    }
                }

                val report = Report(
                    smsSent = smsSent,
                    smsFailed = smsFailed,
                    mailSent = mailSent,
                    mailFailed = mailFailed,
                    isTest = isTest,
                    errors = errors.toList(),
                )
                if (!isTest && report.anythingDelivered) settings.delivered = true
                report
            }
        }

    // ── SMS ───────────────────────────────────────────────────────────────────────────

    private fun hasSmsPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.SEND_SMS) ==
            PackageManager.PERMISSION_GRANTED

    /** `null` без разрешения SEND_SMS или без телефонии. */
    private fun smsManager(): SmsManager? {
        if (!hasSmsPermission()) return null
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appContext.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
    }

    /** Длинное сообщение уходит одной составной SMS, которую телефон адресата склеит. */
    private fun sendSms(manager: SmsManager, recipient: HeraldRecipient, isTest: Boolean) {
        val text = if (isTest) TEST_PREFIX + recipient.message else recipient.message
        if (SmsMessage.calculateLength(text, false)[0] > 1) {
            manager.sendMultipartTextMessage(recipient.target, null, manager.divideMessage(text), null, null)
        } else {
            manager.sendTextMessage(recipient.target, null, text, null, null)
        }
    }

    // ── Почта ─────────────────────────────────────────────────────────────────────────

    /**
     * Одно подключение на все письма. Сбой подключения или входа бросается наружу; сбой
     * отдельного письма уходит в [onResult] и не мешает остальным.
     */
    private fun sendMail(
        recipients: List<HeraldRecipient>,
        archive: File?,
        isTest: Boolean,
        onResult: (HeraldRecipient, Throwable?) -> Unit,
    ) {
        val host = settings.mailHost
        val port = checkNotNull(settings.mailPort) { "неверный порт" }
        val user = settings.smtpUser.trim()
        val session = Session.getInstance(sessionProperties(host, port))
        session.getTransport(PROTOCOL).use { transport ->
            transport.connect(host, port, user, settings.smtpPassword)
            recipients.forEach { recipient ->
                val result = runCatching {
                    val message = buildMessage(session, user, recipient, archive, isTest)
                    transport.sendMessage(message, message.allRecipients)
                }
                onResult(recipient, result.exceptionOrNull())
            }
        }
    }

    /**
     * TLS обязателен на любом порту. Доверенные сертификаты — только системные: ни
     * `ssl.trust`, ни своей фабрики сокетов здесь нет.
     */
    private fun sessionProperties(host: String, port: Int) = Properties().apply {
        put("mail.smtp.host", host)
        put("mail.smtp.port", port.toString())
        put("mail.smtp.auth", "true")
        put("mail.smtp.ssl.checkserveridentity", "true")
        if (port == STARTTLS_PORT) {
            put("mail.smtp.starttls.enable", "true")
            put("mail.smtp.starttls.required", "true")
        } else {
            put("mail.smtp.ssl.enable", "true")
        }
        put("mail.smtp.connectiontimeout", TIMEOUT_MS.toString())
        put("mail.smtp.timeout", TIMEOUT_MS.toString())
        put("mail.smtp.writetimeout", TIMEOUT_MS.toString())
    }

    private fun buildMessage(
        session: Session,
        from: String,
        recipient: HeraldRecipient,
        archive: File?,
        isTest: Boolean,
    ): MimeMessage {
        val attach = recipient.attachArchive && archive != null
        val body = buildString {
            if (isTest) append(TEST_NOTE).append("\n\n")
            append(recipient.message)
            if (attach) append("\n\n").append(ARCHIVE_NOTE)
        }
        return MimeMessage(session).apply {
            setFrom(InternetAddress(from, true))
            setRecipient(Message.RecipientType.TO, InternetAddress(recipient.target.trim(), true))
            setSubject(if (isTest) TEST_PREFIX + SUBJECT else SUBJECT, CHARSET)
            sentDate = Date()
            if (attach) {
                val text = MimeBodyPart().apply { setText(body, CHARSET) }
                val file = MimeBodyPart().apply {
                    attachFile(archive)
                    fileName = ARCHIVE_NAME
                }
                setContent(MimeMultipart(text, file))
            } else {
                setText(body, CHARSET)
            }
        }
    }

    private fun Throwable.reason(): String = message ?: javaClass.simpleName

    private companion object {
        /** Один замок на процесс: все экземпляры рассылают по очереди. */
        val LOCK = Mutex()

        const val PROTOCOL = "smtp"
        const val STARTTLS_PORT = 587
        const val TIMEOUT_MS = 30_000
        const val CHARSET = "UTF-8"

        const val SUBJECT = "Сообщение, оставленное для вас"
        const val TEST_PREFIX = "[ТЕСТ] "
        const val TEST_NOTE = "Это тестовая рассылка вестника: ничего не случилось, " +
            "так будет выглядеть настоящее сообщение."
        const val ARCHIVE_NOTE = "Во вложении — зашифрованный архив. Фразу для него вам " +
            "передали заранее."
        const val ARCHIVE_NAME = "release-archive.bin"
    }
}
