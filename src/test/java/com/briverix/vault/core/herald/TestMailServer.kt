package com.briverix.vault.core.herald

import com.icegreen.greenmail.Managers
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.smtp.SmtpServer
import com.icegreen.greenmail.util.DummySSLServerSocketFactory.GREENMAIL_KEYSTORE_FILE_PROPERTY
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
 * The herald's mail server in tests: GreenMail's SMTPS on 127.0.0.1 and a free port, serving the
 * build's certificate for 127.0.0.1 (target/tls, which the test JVM trusts), with the owner's
 * mailbox as its one account.
 */
class TestMailServer : ExternalResource() {

    private val server = object : GreenMail(ServerSetup(0, HOST, ServerSetup.PROTOCOL_SMTPS).dynamicPort()) {
        override fun createServices(config: Array<ServerSetup>, managers: Managers) =
            mapOf(ServerSetup.PROTOCOL_SMTPS to TlsSmtpServer(config.single(), managers))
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

    val port: Int get() = server.smtps.port

    /** Waits up to ten seconds for [count] letters in all and returns what arrived. */
    fun received(count: Int): List<MimeMessage> {
        server.waitForIncomingEmail(10_000, count)
        return server.receivedMessages.toList()
    }

    /**
     * GreenMail's SMTP server on a TLS socket of the sandbox's own provider: Robolectric puts
     * Conscrypt first, which refuses the anonymous cipher suites GreenMail's socket factory adds.
     */
    private class TlsSmtpServer(setup: ServerSetup, managers: Managers) : SmtpServer(setup, managers) {
        override fun openServerSocket(): ServerSocket {
            val password = System.getProperty(GREENMAIL_KEYSTORE_PASSWORD_PROPERTY).toCharArray()
            val keys = KeyStore.getInstance("PKCS12")
            File(System.getProperty(GREENMAIL_KEYSTORE_FILE_PROPERTY)).inputStream().use { keys.load(it, password) }
            val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            managers.init(keys, password)
            val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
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
    }
}
