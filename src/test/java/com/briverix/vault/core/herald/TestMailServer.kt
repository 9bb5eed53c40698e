package com.briverix.vault.core.herald

import com.icegreen.greenmail.Managers
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.smtp.SmtpServer
import com.icegreen.greenmail.util.DummySSLServerSocketFactory.GREENMAIL_KEYSTORE_FILE_PROPERTY
import com.icegreen.greenmail.util.DummySSLServerSocketFactory.GREENMAIL_KEYSTORE_P12
import com.icegreen.greenmail.util.DummySSLServerSocketFactory.GREENMAIL_KEYSTORE_PASSWORD_PROPERTY
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.internet.MimeMessage
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.rules.ExternalResource

/**
 * The herald's mail server in tests: GreenMail's SMTPS on 127.0.0.1 and a free port, with the
 * owner's mailbox as its one account. It serves the build's certificate for 127.0.0.1
 * (target/tls, which the test JVM trusts); not [trusted], GreenMail's own self-signed one; not
 * [secure], it is plain SMTP.
 */
class TestMailServer(secure: Boolean = true, private val trusted: Boolean = true) : ExternalResource() {

    private val server = object : GreenMail(
        ServerSetup(0, HOST, if (secure) ServerSetup.PROTOCOL_SMTPS else ServerSetup.PROTOCOL_SMTP).dynamicPort(),
    ) {
        override fun createServices(config: Array<ServerSetup>, managers: Managers) = config.single().let {
            mapOf(it.protocol to if (it.isSecure) TlsSmtpServer(it, managers, keys()) else SmtpServer(it, managers))
        }
    }.withConfiguration(GreenMailConfiguration.aConfig().withUser(OWNER, OWNER, PASSWORD))

    override fun before() = server.start()

    override fun after() = server.stop()

    /** Points the herald's sending mailbox at this server. */
    fun configure(settings: HeraldSettings) {
        settings.mailProvider = MailProvider.CUSTOM
        settings.customHost = HOST
        settings.customPort = port.toString()
        settings.smtpUser = OWNER
        settings.smtpPassword = PASSWORD
    }

    val port: Int get() = (server.smtps ?: server.smtp).port

    /** Waits up to ten seconds for [count] letters in all and returns what arrived. */
    fun received(count: Int): List<MimeMessage> {
        server.waitForIncomingEmail(10_000, count)
        return server.receivedMessages.toList()
    }

    private fun keys(): KeyStore = KeyStore.getInstance("PKCS12").apply {
        val input = if (trusted) File(System.getProperty(GREENMAIL_KEYSTORE_FILE_PROPERTY)).inputStream()
        else GreenMail::class.java.classLoader!!.getResourceAsStream(GREENMAIL_KEYSTORE_P12)
        input.use { load(it, KEY_PASSWORD) }
    }

    /**
     * GreenMail's SMTP server on a TLS socket of the sandbox's own provider: Robolectric puts
     * Conscrypt first, which refuses the anonymous cipher suites GreenMail's socket factory adds.
     */
    private class TlsSmtpServer(setup: ServerSetup, managers: Managers, private val keys: KeyStore) :
        SmtpServer(setup, managers) {
        override fun openServerSocket(): ServerSocket {
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keyManagers.init(keys, KEY_PASSWORD)
            val tls = SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) }
            return tls.serverSocketFactory.createServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(bindTo, setup.port))
            }
        }
    }

    companion object {
        const val HOST = "127.0.0.1"
        const val OWNER = "owner@example.org"
        const val PASSWORD = "app-password"

        /** The build's key store and GreenMail's own share this password. */
        private val KEY_PASSWORD = System.getProperty(GREENMAIL_KEYSTORE_PASSWORD_PROPERTY, "changeit").toCharArray()
    }
}
