/*
 * Runs a local language model through native functions, holding the native model and context as
 * Long handles where 0 means absent. load, generate and unload all run on one dedicated thread, so
 * they execute one at a time in call order and only that thread touches the handles. load releases
 * any earlier model, then moves state through Loading to Ready or Failed. generate needs both
 * handles, builds a prompt from the chat history and streams pieces through TokenSink.
 */
package com.briverix.vault.core.llm

import android.util.Log
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class LlamaCppEngine : LanguageModel {

    /**
     * A single worker thread means a second generate waits for the first to finish, and load or
     * unload cannot free handles while generation is using them.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "blackbox-llm").apply { priority = Thread.NORM_PRIORITY }
    }
    private val dispatcher = executor.asCoroutineDispatcher()

    private var backendReady = false
    private var modelHandle = 0L
    private var contextHandle = 0L

    private val _state = MutableStateFlow<ModelState>(ModelState.Unloaded)
    override val state: StateFlow<ModelState> = _state.asStateFlow()

    override suspend fun load(file: File, contextTokens: Int, threads: Int): Unit =
        withContext(dispatcher) {
            // Drops the previous model first, so a failed load leaves nothing loaded rather than
            // the old model.
            unloadLocked()
            if (!file.isFile) {
                _state.value = ModelState.Failed("Файл весов не найден")
                return@withContext
            }
            _state.value = ModelState.Loading

            if (!backendReady) {
                nativeBackendInit()
                backendReady = true
            }
            val model = nativeLoadModel(file.absolutePath)
            if (model == 0L) {
                _state.value = ModelState.Failed("Не удалось прочитать веса: формат или память")
                return@withContext
            }
            val context = nativeCreateContext(model, contextTokens, threads)
            // If the context cannot be created, the model it was built on is freed so its handle
            // does not leak. The fields are assigned only below, after both steps succeed, so
            // generate never sees a model without a context.
            if (context == 0L) {
                nativeFreeModel(model)
                _state.value = ModelState.Failed("Не хватило памяти под контекст")
                return@withContext
            }
            modelHandle = model
            contextHandle = context
            _state.value = ModelState.Ready(file.name)
            Log.i(TAG, "модель загружена: ${file.name}")
        }

    override suspend fun generate(
        history: List<ChatTurn>,
        maxTokens: Int,
        temperature: Float,
        topP: Float,
        onProgress: (done: Int, total: Int) -> Boolean,
        onToken: (String) -> Boolean,
    ): String = withContext(dispatcher) {
        // With nothing loaded, generate returns an empty reply instead of passing a zero handle to
        // native code.
        if (modelHandle == 0L || contextHandle == 0L) return@withContext ""

        val prompt = nativeApplyChatTemplate(
            modelHandle,
            history.map { it.role }.toTypedArray(),
            history.map { it.content }.toTypedArray(),
            addAssistant = true,
        )
        // The seed keeps the low 31 bits of nanoTime, so toInt never gives a negative value; a
        // nanoTime ending in 0x80000005 gives seed 5.
        nativeGenerate(
            contextHandle,
            modelHandle,
            prompt,
            maxTokens,
            temperature,
            topP,
            (System.nanoTime() and 0x7FFFFFFF).toInt(),
            TokenSink(onProgress, onToken),
        )
    }

    /**
     * This call skips the dispatcher, so it reaches native code at once even while generate holds
     * the worker thread.
     */
    override fun cancel() = nativeCancel()

    override suspend fun unload() = withContext(dispatcher) { unloadLocked() }

    /**
     * Must run on the dispatcher thread. It frees the context before the model it was created
     * from, and reports Unloaded even when nothing was loaded.
     */
    private fun unloadLocked() {
        if (contextHandle != 0L) {
            nativeFreeContext(contextHandle)
            contextHandle = 0L
        }
        if (modelHandle != 0L) {
            nativeFreeModel(modelHandle)
            modelHandle = 0L
        }
        _state.value = ModelState.Unloaded
    }

    /**
     * Gives native code an object with named methods to call back; each method returns the
     * caller's lambda result unchanged.
     */
    private class TokenSink(
        private val onProgress: (done: Int, total: Int) -> Boolean,
        private val onToken: (String) -> Boolean,
    ) {
        fun onToken(piece: String): Boolean = onToken.invoke(piece)
        fun onProgress(done: Int, total: Int): Boolean = onProgress.invoke(done, total)
    }

    private external fun nativeBackendInit()
    private external fun nativeBackendFree()
    private external fun nativeLoadModel(path: String): Long
    private external fun nativeFreeModel(model: Long)
    private external fun nativeCreateContext(model: Long, contextTokens: Int, threads: Int): Long
    private external fun nativeFreeContext(context: Long)
    private external fun nativeApplyChatTemplate(
        model: Long,
        roles: Array<String>,
        contents: Array<String>,
        addAssistant: Boolean,
    ): String

    private external fun nativeGenerate(
        context: Long,
        model: Long,
        prompt: String,
        maxTokens: Int,
        temperature: Float,
        topP: Float,
        seed: Int,
        callback: TokenSink,
    ): String
    private external fun nativeCancel()

    companion object {
        private const val TAG = "BlackboxLlm"

        // Loads the native library on first use of the class, before any external function can
        // run.
        init {
            System.loadLibrary("blackbox_llm")
        }
    }
}
