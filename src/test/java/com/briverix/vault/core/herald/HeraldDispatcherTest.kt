/*
 * Checks that the herald refuses to send mail over plain SMTP or to a server whose certificate the
 * device does not trust. Two local servers run as rules, one plain and one with GreenMail's own
 * certificate. The herald's only mail recipient is pointed at each in turn and dispatched. Both
 * dispatches must count one failed letter, neither server may receive anything, and the delivered
 * mark must stay unset.
 */
package com.briverix.vault.core.herald

import com.briverix.vault.AppStateRule
import com.briverix.vault.appContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The herald's letters go over TLS only, to a server whose certificate the device trusts. */
@RunWith(RobolectricTestRunner::class)
class HeraldDispatcherTest {

    /**
     * One server speaks plain SMTP; the other uses TLS with a certificate the JVM does not trust.
     */
    private val plain = TestMailServer(secure = false)
    private val untrusted = TestMailServer(trusted = false)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(plain).around(untrusted)

    @Test
    fun refusesPlainSmtpAndAnUntrustedCertificate() {
        val herald = HeraldSettings(appContext)
        herald.recipients = listOf(HeraldRecipient("m", HeraldChannel.EMAIL, "friend@example.org", "Письмо", false))
        plain.configure(herald)
        // The single mail recipient fails, so mailFailed is 1.
        assertEquals(1, runBlocking { HeraldDispatcher(appContext).dispatch(null) }.mailFailed)
        untrusted.configure(herald)
        assertEquals(1, runBlocking { HeraldDispatcher(appContext).dispatch(null) }.mailFailed)
        // received(0) is satisfied at once and returns whatever arrived, which must be nothing on
        // either server.
        assertTrue(plain.received(0).isEmpty() && untrusted.received(0).isEmpty())
        assertFalse(herald.delivered)
    }
}
