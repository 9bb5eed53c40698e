/*
 * Runs the emergency chat screen: it opens a session in the repository, loads the active on-device
 * model, saves each user message, streams the model's reply into the UI state, then saves the
 * finished reply. Messages reach the chat only through the `messages` flow, which follows
 * `sessionId`; `uiState` carries the model state, the phase, the streaming text and errors.
 * `begin` must run before `send`, because `send` does nothing without a session id. `finish`
 * clears the id, unloads the weights and closes the session. A single clock job counts seconds for
 * whichever phase is shown.
 */
package com.briverix.vault.ui.emergency

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.briverix.vault.core.llm.CompanionPrompt
import com.briverix.vault.core.llm.LlamaCppEngine
import com.briverix.vault.core.llm.ModelState
import com.briverix.vault.core.llm.ModelStore
import com.briverix.vault.core.llm.ThinkingFilter
import com.briverix.vault.data.db.DatabaseProvider
import com.briverix.vault.data.db.entity.EmergencyMessageEntity
import com.briverix.vault.data.db.model.EmergencyTrigger
import com.briverix.vault.data.repository.EmergencyRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Экран экстренной помощи. Каждая реплика, и человека, и модели, сохраняется в сейф,
 * а чат читает разговор оттуда.
 */
class EmergencyViewModel(application: Application) : AndroidViewModel(application) {

    private val engine = LlamaCppEngine()
    private val modelStore = ModelStore(application)
    private val repository = EmergencyRepository(DatabaseProvider.requireDatabase())

    /**
     * Every update copies the current value and changes only some fields, so fields set elsewhere
     * survive.
     */
    private val _uiState = MutableStateFlow(EmergencyUiState())
    val uiState: StateFlow<EmergencyUiState> = _uiState.asStateFlow()

    /**
     * Идентификатор текущего разговора; `null`, пока сеанс не начат или уже завершён.
     */
    private val sessionId = MutableStateFlow<String?>(null)

    /**
     * Разговор, уже сохранённый в сейфе. Свежие реплики попадают сюда тем же путём,
     * что и прошлые. При ошибке чтения отдаётся пустой список.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val messages: StateFlow<List<EmergencyMessageEntity>> = sessionId
        .transformLatest { id ->
            // A read error empties this session's list only; a later session is observed anew.
            if (id == null) emit(emptyList())
            else emitAll(repository.observeMessages(id).catch { emit(emptyList()) })
        }
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    @Volatile
    private var keepGenerating = true

    /**
     * There is at most one ticking job: `startClock` cancels the old one before it launches a new
     * one.
     */
    private var clock: Job? = null

    /** The newest reply's coroutine; the next message waits for it. */
    private var reply: Job? = null

    /**
     * Two separate coroutines run here, so the repair of earlier sessions and the tracking of the
     * engine state do not wait on each other.
     */
    init {
        /* Закрыть сеансы, оставшиеся незавершёнными с прошлого раза. */
        viewModelScope.launch { repository.repairUnclosedSessions() }

        viewModelScope.launch {
            engine.state.collect { state ->
                _uiState.value = _uiState.value.copy(modelState = state)
                // On Ready the clock stops only when no reply is being generated. A queued
                // message's clock also stops here, and `send` then starts THINKING itself.
                when (state) {
                    is ModelState.Loading -> startClock(EmergencyPhase.LOADING)
                    is ModelState.Ready -> if (!_uiState.value.generating) stopClock()
                    is ModelState.Failed -> {
                        stopClock()
                        _uiState.value = _uiState.value.copy(error = state.reason)
                    }
                    // Unloaded leaves the phase and the clock as they are.
                    ModelState.Unloaded -> Unit
                }
            }
        }
    }

    /**
     * Открыть разговор. Если сеанс уже открыт, повторный вызов ничего не делает.
     */
    fun begin(trigger: EmergencyTrigger) {
        // A second call while a session is open returns here, so it does not start a second
        // session or load the model twice.
        if (sessionId.value != null) return
        // A null model means no weights are installed. The session still opens, and later messages
        // are saved without replies.
        val model = modelStore.active()
        _uiState.value = _uiState.value.copy(modelInstalled = model != null)

        viewModelScope.launch {
            val id = repository.startSession(trigger, model?.name)
            sessionId.value = id
            _uiState.value = _uiState.value.copy(sessionId = id)

            // Without a model the coroutine ends after the session is stored, and nothing is
            // loaded.
            model ?: return@launch
            val started = System.currentTimeMillis()
            engine.load(model.file, CONTEXT_TOKENS, threads())
            Log.i(TAG, "загрузка весов заняла ${System.currentTimeMillis() - started} мс")
        }
    }

    /** Отправить сообщение: сохранить, вывести ответ и сохранить его тоже. */
    fun send(text: String) {
        // Sending is ignored before `begin` or after `finish`, for blank text, and while a reply
        // streams. A message sent during loading is accepted and queued.
        val id = sessionId.value ?: return
        val current = text.trim()
        if (current.isEmpty()) return
        if (_uiState.value.generating) return

        // Each reply job joins the one before it, so messages are saved and answered in the order
        // they were sent.
        val previous = reply
        reply = viewModelScope.launch {
            // One reply at a time: a message sent while an earlier one still waits for the model
            // or its answer is saved and answered after it.
            previous?.join()
            repository.appendUserMessage(id, current)
            // With no model, the message is only stored.
            if (!_uiState.value.modelInstalled) return@launch

            // While loading, the clock shows QUEUED until the engine reaches Ready or Failed.
            if (_uiState.value.modelState !is ModelState.Ready) {
                startClock(EmergencyPhase.QUEUED)
                // Waits for whichever comes first, Ready or Failed, so a queued message is
                // answered once loading ends.
                engine.state.first { it is ModelState.Ready || it is ModelState.Failed }
            }
            // Read from the engine: the collector in init may not have copied its state to uiState
            // yet.
            if (engine.state.value !is ModelState.Ready) {
                // On a failed load the user's text is already stored, so only an error is shown.
                stopClock()
                _uiState.value = _uiState.value.copy(
                    error = "Модель не запустилась. Написанное сохранено в сейфе.",
                )
                return@launch
            }

            // This resets a `false` that an earlier `stopGenerating` left behind, which would
            // otherwise end this reply at its first callback.
            keepGenerating = true
            _uiState.value = _uiState.value.copy(generating = true, streaming = "", error = null)
            startClock(EmergencyPhase.THINKING)

            // Passes the session id and the fixed instruction text; the returned history is what
            // the model answers.
            val history = repository.buildPrompt(
                id,
                """
Ты — спокойный собеседник в приложении «КРИПТОБАНК». Человек открыл тебя в тяжёлую
минуту: тревога, паника, бессонница, дурные мысли. Ты работаешь на его телефоне,
без интернета, и никто, кроме него, этого разговора не видит.

Как отвечать:
— коротко, два-четыре предложения, простыми словами;
— сначала признай то, что он сказал, и только потом предлагай что-то;
— предлагай только то, что можно сделать прямо сейчас и телом: дыхание, вода,
  опора под ногами, назвать вслух пять предметов вокруг;
— спрашивай по одному вопросу за раз, а не список;
— не торопи и не оценивай; не говори «успокойся» и «всё будет хорошо».

Чего не делать:
— не ставить диагнозов и не рассуждать о лекарствах и дозировках;
— не отменять и не оспаривать то, что назначил врач;
— не обещать, что ты всё запомнишь, и не говорить от имени приложения;
— не заваливать текстом: длинный ответ сейчас бесполезен.

Если по словам человека есть угроза его жизни или чьей-то ещё, если он говорит о
самоповреждении или о том, что не хочет жить, — прямо и спокойно скажи, что тебе
важно, чтобы он остался жив, и что сейчас нужен живой человек: 112 в России,
круглосуточная линия психологической помощи 8-800-2000-122, или тот близкий,
кому он может позвонить прямо сейчас. Не отговаривай его от обращения и не
пытайся заменить его собой.

Отвечай по-русски.
""",
            )

            val prompt = CompanionPrompt.withoutThinking(history)

            val startedGeneration = System.currentTimeMillis()
            val answer = StringBuilder()
            // Any exception becomes a failure result, so the code below still stops the clock and
            // clears `generating`.
            val result = runCatching {
                // In `onProgress` the reading progress is an integer percentage: 30 of 120 gives
                // 25, and a total of 0 gives 0. In `onToken` the whole accumulated text is cleaned
                // again on each token. The phase stays THINKING while the cleaned text is empty.
                engine.generate(
                    history = prompt,
                    onProgress = { done, total ->
                        _uiState.value = _uiState.value.copy(
                            phase = EmergencyPhase.READING,
                            readProgress = if (total > 0) done * 100 / total else 0,
                        )
                        keepGenerating
                    },
                    onToken = { token ->
                        answer.append(token)
                        val cleaned = ThinkingFilter.clean(answer.toString())
                        _uiState.value = _uiState.value.copy(
                            streaming = cleaned,
                            phase = if (cleaned.isEmpty()) EmergencyPhase.THINKING
                                    else EmergencyPhase.ANSWERING,
                        )
                        keepGenerating
                    },
                )
            }

            val elapsedMs = System.currentTimeMillis() - startedGeneration
            // The clock stops once generation has ended, whether it succeeded or failed.
            stopClock()

            result.onSuccess { raw ->
                val cleaned = ThinkingFilter.clean(raw)
                // Only a non-blank cleaned reply is saved, trimmed, together with its generation
                // time. A blank one only sets an error.
                if (cleaned.isNotBlank()) {
                    repository.appendAssistantMessage(id, cleaned.trim(), elapsedMs)
                } else {
                    _uiState.value = _uiState.value.copy(
                        error = "Модель не выдала ответа. Попробуйте спросить иначе.",
                    )
                }
            }.onFailure { cause ->
                Log.w(TAG, "генерация не удалась", cause)
                _uiState.value = _uiState.value.copy(
                    error = "Сбой модели: ${cause.message ?: "неизвестная ошибка"}",
                )
            }

            // On failure the logged length is 0.
            Log.i(TAG, "ответ за $elapsedMs мс, символов ${result.getOrNull()?.length ?: 0}")

            // Whole seconds, rounded down: 2999 ms gives 2.
            _uiState.value = _uiState.value.copy(
                generating = false,
                streaming = "",
                lastAnswerSeconds = (elapsedMs / 1000).toInt(),
            )
        }
    }

    /** Остановить генерацию на месте. */
    fun stopGenerating() {
        // The flag is cleared before `engine.cancel()`, so the next callback also returns false.
        keepGenerating = false
        engine.cancel()
    }

    /**
     * Завершить сеанс: выгрузить веса и закрыть сеанс в сейфе.
     */
    fun finish(distressAfter: Int? = null) {
        keepGenerating = false
        engine.cancel()
        stopClock()
        // Clearing the id switches `messages` to an empty list and makes later `send` calls return
        // early.
        val id = sessionId.value
        sessionId.value = null

        // NonCancellable: leaving the screen clears the view model, often before a load in
        // progress ends, and the weights must still be unloaded and the session closed.
        viewModelScope.launch(NonCancellable) {
            engine.unload()
            // The session is closed only when one was open; `distressAfter` may be null.
            id?.let { repository.endSession(it, distressAfter) }
        }
    }

    override fun onCleared() {
        // This stops generation and the clock only. Unloading is left to `finish`.
        keepGenerating = false
        clock?.cancel()
        super.onCleared()
    }

    /**
     * The clock restarts from zero in the given phase. It stores whole seconds every `TICK_MS`, so
     * the count rises about once per two ticks.
     */
    private fun startClock(phase: EmergencyPhase) {
        clock?.cancel()
        _uiState.value = _uiState.value.copy(phase = phase, elapsedSeconds = 0)
        clock = viewModelScope.launch {
            val started = System.currentTimeMillis()
            while (isActive) {
                _uiState.value = _uiState.value.copy(
                    elapsedSeconds = ((System.currentTimeMillis() - started) / 1000).toInt(),
                )
                delay(TICK_MS)
            }
        }
    }

    private fun stopClock() {
        clock?.cancel()
        clock = null
        // The phase goes back to IDLE with zero seconds.
        _uiState.value = _uiState.value.copy(phase = EmergencyPhase.IDLE, elapsedSeconds = 0)
    }

    private fun threads(): Int {
        val cores = Runtime.getRuntime().availableProcessors()
        // Half the cores, kept between 2 and 6: 8 cores give 4, 2 cores give 2 instead of 1, and
        // 16 give 6.
        return (cores / 2).coerceIn(2, 6)
    }

    private companion object {
        const val TICK_MS = 500L
        /**
         * The context size is passed to `engine.load` with each model load.
         */
        const val CONTEXT_TOKENS = 4096
        const val TAG = "BlackboxLlm"
    }
}
