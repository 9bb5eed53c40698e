/*
 * Tests the emergency companion screen. Each test creates the vault and may write a model file,
 * whose first bytes decide whether it loads. It then opens the screen from the vault's header and
 * follows the phase row and the messages while checking the emergency DAO's sessions and stored
 * messages. The await helper ends a wait early if any text containing "think" appears, and then
 * fails the test. After each test, leaveTheScreen backs out and waits for every session to close.
 */
package com.briverix.vault.ui.emergency

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.briverix.vault.AppStateRule
import com.briverix.vault.MainActivity
import com.briverix.vault.R
import com.briverix.vault.appContext
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.entity.EmergencyMessageEntity
import com.briverix.vault.data.db.model.ChatRole
import com.briverix.vault.data.db.model.EmergencyTrigger
import com.briverix.vault.data.repository.EmergencyRepository
import com.briverix.vault.mainActivityRule
import com.briverix.vault.submitPassword
import com.briverix.vault.text
import com.briverix.vault.waitFor
import com.briverix.vault.waitForGone
import com.briverix.vault.waitUntilTrue
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The emergency companion, reached from the vault's header as the app joins it. The model is the
 * blackbox_llm stand-in (stubs/native/blackbox_llm.c) over a small GGUF file written here; it
 * thinks first, then echoes the newest message: "Вы написали: «…»."
 */
@RunWith(RobolectricTestRunner::class)
class EmergencyScreenTest {

    private val compose = mainActivityRule()

    /**
     * The app state rule wraps the activity rule, so the activity is gone before app state is
     * reset.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStateRule()).around(compose)

    /**
     * A getter, so the database is looked up only when a test uses it, which is after openVault
     * has created the vault.
     */
    private val dao get() = DatabaseProvider.requireDatabase().emergencyDao()

    @Before
    fun manualClock() {
        compose.mainClock.autoAdvance = false
    }

    /**
     * Leaving the screen unloads the model and then closes the session: waits for that, so that
     * no write of this test outlives its vault.
     */
    @After
    fun leaveTheScreen() {
        // If a test has already left the screen, there is nothing to close.
        if (compose.onAllNodes(hasText(text(R.string.emergency_title))).fetchSemanticsNodes().isEmpty()) return
        compose.onNode(hasContentDescription(text(R.string.common_back))).performClick()
        // Waits until the DAO lists no open session.
        awaitTrue { runBlocking { dao.getUnclosedSessions() }.isEmpty() }
    }

    @Test
    fun openingLoadsTheActiveModelAndRecordsTheSession() {
        // A file that starts with "GGUF" loads. Any other start leads to the unreadable-weights
        // message.
        installModel("GGUF")
        openVault()
        openEmergency()
        await(phase(R.string.emergency_phase_loading))
        compose.waitForGone(phase(R.string.emergency_phase_loading))
        // A load that succeeds must not show the unreadable-weights text.
        compose.onNode(hasText(UNREADABLE)).assertDoesNotExist()
        // The one open session records the in-app trigger and the model file's name.
        val session = runBlocking { dao.getUnclosedSessions() }.single()
        assertEquals(EmergencyTrigger.IN_APP, session.trigger)
        assertEquals(MODEL, session.modelId)
    }

    @Test
    fun aModelThatCannotBeReadFailsWithItsReasonAndMessagesAreKept() {
        // A start other than "GGUF" makes the load fail with the unreadable-weights reason.
        installModel("PK\u0003\u0004")
        openVault()
        openEmergency()
        await(hasText(UNREADABLE))
        send("Мне страшно")
        await(hasText("Мне страшно"))
        // With no model, only the user's message is stored and no reply is added.
        assertEquals(listOf(ChatRole.USER), messages().map { it.role })
    }

    @Test
    fun withoutAModelTheScreenSaysSoAndMessagesAreKept() {
        openVault()
        openEmergency()
        await(hasText(text(R.string.emergency_no_model)))
        send("Мне страшно")
        await(hasText("Мне страшно"))
        assertEquals("Мне страшно", messages().single().content)
        // Without any model file, the session still opens, but its model id is null.
        assertNull(runBlocking { dao.getUnclosedSessions() }.single().modelId)
    }

    @Test
    fun aReplyStreamsWithoutItsThinkingAndIsStoredWithItsTime() {
        installModel("GGUF")
        openVault()
        openEmergency()
        // Typed before the model is loaded and sent while it loads: the message waits for it.
        type("Не могу уснуть, всё время думаю о завтрашнем дне")
        await(phase(R.string.emergency_phase_loading))
        compose.onNode(hasContentDescription(text(R.string.emergency_send))).performClick()
        // A message sent during loading is queued until the model is ready.
        await(phase(R.string.emergency_phase_queued))
        // A second message sent while the first still waits is answered after it, on its own.
        send("И сердце колотится")
        // The reading phase shows a percent between the phase name and the seconds.
        await(phase(R.string.emergency_phase_reading, reading = true))
        await(phase(R.string.emergency_phase_thinking))
        await(phase(R.string.emergency_phase_answering))
        val reply = "Вы написали: «Не могу уснуть, всё время думаю о завтрашнем дне»."
        // A strict prefix of the reply seen on screen shows that it is being streamed.
        await(partOf(reply))
        // Formatting the last-answer string with an empty argument leaves its prefix. The line
        // appears once a reply is complete.
        await(hasText(text(R.string.emergency_last_answer, ""), substring = true))
        await(hasText(reply))
        val second = "Вы написали: «И сердце колотится»."
        await(hasText(second))
        val stored = messages()
        // Each user message is followed by its own reply, in the order the messages were sent.
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT, ChatRole.USER, ChatRole.ASSISTANT), stored.map { it.role })
        assertEquals(listOf(reply, second), listOf(stored[1].content, stored[3].content))
        // The first reply's stored generation time is at least 1000 ms.
        assertTrue(stored[1].generationMillis!! >= 1000)
    }

    @Test
    fun stoppingMidReplyKeepsThePartialReply() {
        installModel("GGUF")
        openVault()
        openEmergency()
        await(phase(R.string.emergency_phase_loading))
        compose.waitForGone(phase(R.string.emergency_phase_loading))
        // A long message gives a long echo, so the stop can land partway through it.
        val said = "Сердце колотится, руки дрожат, не могу отдышаться и не знаю, что делать дальше"
        send(said)
        await(hasText("Вы написали: «Сердце", substring = true))
        compose.onNode(hasContentDescription(text(R.string.emergency_stop))).performClick()
        // The send button coming back shows that generation has stopped.
        await(hasContentDescription(text(R.string.emergency_send)))
        val kept = messages().last()
        assertEquals(ChatRole.ASSISTANT, kept.role)
        // The kept reply is a prefix of the full echo.
        assertTrue(kept.content, "Вы написали: «$said».".startsWith(kept.content))
        // It is also strictly shorter than the full echo, so the stop really cut it off.
        assertTrue(kept.content, kept.content.length < "Вы написали: «$said».".length)
        await(hasText(kept.content))
    }

    @Test
    fun closingWhileTheModelLoadsEndsTheSessionAndTheNextStartClosesOnesLeftOpen() {
        installModel("GGUF")
        openVault()
        // Opens a lock-screen session directly, which stands for a session left open by an earlier
        // run.
        val leftOpen = runBlocking {
            EmergencyRepository(DatabaseProvider.requireDatabase()).startSession(EmergencyTrigger.LOCK_SCREEN, MODEL)
        }
        openEmergency()
        await(phase(R.string.emergency_phase_loading))
        // Opening the screen closes the earlier session by giving it an end time.
        awaitTrue { runBlocking { dao.getSession(leftOpen) }!!.endedAt != null }
        val current = runBlocking { dao.getUnclosedSessions() }.single()
        compose.onNode(hasContentDescription(text(R.string.common_back))).performClick()
        await(hasText(text(R.string.vault_title)))
        // Going back while the model loads ends the current session as well.
        awaitTrue { runBlocking { dao.getSession(current.id) }!!.endedAt != null }
    }

    /** The phase row: the phase, the percent while reading, the seconds it has lasted. */
    private fun phase(name: Int, reading: Boolean = false): SemanticsMatcher {
        // For example, a name of "Reading" with reading set matches "Reading · 42% · 3 с", and
        // without it matches "Reading · 3 с".
        val shape = Regex(Regex.escape(text(name)) + (if (reading) " · \\d+%" else "") + " · \\d+ с")
        return SemanticsMatcher("phase ${shape.pattern}") { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { shape.matches(it.text) }
        }
    }

    /** A text that is the start of [whole] but not all of it: the reply still being written. */
    private fun partOf(whole: String) = SemanticsMatcher("part of $whole") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty()
            .any { it.text.isNotEmpty() && it.text.length < whole.length && whole.startsWith(it.text) }
    }

    /** [waitFor], checking on every step that no thinking ever shows. */
    private fun await(matcher: SemanticsMatcher) {
        // The wait also ends if thinking appears, and the next line then fails the test. Without
        // that, the wait could miss a brief flash of thinking.
        compose.waitFor(matcher or hasText("think", substring = true))
        // The unmerged tree is checked so that text inside merged nodes counts as well.
        compose.onNode(hasText("think", substring = true), useUnmergedTree = true).assertDoesNotExist()
    }

    private fun awaitTrue(done: () -> Boolean) = compose.waitUntilTrue("the condition", condition = done)

    private fun installModel(head: String) {
        // Writes llm/companion.gguf under filesDir, holding the given start followed by "
        // weights".
        File(appContext.filesDir, "llm").apply { mkdirs() }.resolve(MODEL).writeText(head + " weights")
    }

    /** The newest session's messages, oldest first. */
    private fun messages(): List<EmergencyMessageEntity> = runBlocking {
        // The first session emitted is taken as the newest. Its last 100 messages come newest
        // first and are reversed so the oldest comes first.
        dao.getRecentMessages(dao.observeSessions().first().first().id, 100).reversed()
    }

    private fun type(message: String) =
        compose.onNode(hasSetTextAction() and hasText(text(R.string.emergency_hint))).performTextInput(message)

    private fun send(message: String) {
        type(message)
        compose.onNode(hasContentDescription(text(R.string.emergency_send))).performClick()
    }

    private fun openVault() {
        compose.waitFor(hasText(text(R.string.lock_action_create)))
        compose.submitPassword("correct horse", text(R.string.lock_action_create))
        compose.waitFor(hasText(text(R.string.vault_title)))
    }

    private fun openEmergency() {
        compose.onNode(hasContentDescription(text(R.string.emergency_title))).performClick()
        compose.waitFor(hasText(text(R.string.emergency_title)))
    }

    private companion object {
        const val MODEL = "companion.gguf"
        /**
         * The failure text shown when the weights cannot be read.
         */
        const val UNREADABLE = "Не удалось прочитать веса: формат или память"
    }
}
