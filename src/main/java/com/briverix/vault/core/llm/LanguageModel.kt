package com.briverix.vault.core.llm

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/**
 * The on-device generative model behind the companion's free dialogue.
 *
 *  - [generate] streams tokens through [onToken] and returns the reply.
 *  - [cancel] aborts in-flight generation.
 */
interface LanguageModel {
    /**
     * StateFlow always holds a current value, so a new collector gets the latest ModelState at
     * once, before any change.
     */
    val state: StateFlow<ModelState>

    /** [contextTokens] is the requested context size. */
    suspend fun load(file: File, contextTokens: Int = 2048, threads: Int = 4)

    suspend fun unload()

    /**
     * [onProgress] reports `(done, total)` while the reply is being generated.
     */
    suspend fun generate(
        history: List<ChatTurn>,
        maxTokens: Int = 320,
        temperature: Float = 0.7f,
        topP: Float = 0.9f,
        onProgress: (done: Int, total: Int) -> Boolean = { _, _ -> true },
        onToken: (token: String) -> Boolean,
    ): String

    /** Abort in-flight generation. */
    fun cancel()
}
