package com.briverix.vault.ui.emergency

import com.briverix.vault.core.llm.ModelState

/** Чем сейчас занят помощник; у каждой фазы свои часы, от нуля. */
enum class EmergencyPhase {
    /** Ничего не идёт: часы стоят. */
    IDLE,

    /** Веса модели загружаются. */
    LOADING,

    /** Сообщение сохранено и ждёт, пока модель загрузится. */
    QUEUED,

    /** Ответа ещё нет: модель рассуждает или не выдала ни слова. */
    THINKING,

    /** Модель читает разговор; ход чтения — в [EmergencyUiState.readProgress]. */
    READING,

    /** Ответ идёт, его текст — в [EmergencyUiState.streaming]. */
    ANSWERING,
}

/**
 * Состояние экрана экстренной помощи. Сохранённые реплики сюда не входят: чат читает их
 * из сейфа через [EmergencyViewModel.messages].
 */
data class EmergencyUiState(
    /** Разговор в сейфе; `null`, пока сеанс не создан. */
    val sessionId: String? = null,
    /** Установлена ли модель; без неё реплики только сохраняются. */
    val modelInstalled: Boolean = false,
    val modelState: ModelState = ModelState.Unloaded,
    /** Идёт ли генерация ответа: тогда кнопка отправки останавливает её. */
    val generating: Boolean = false,
    /** Текст ответа, пока он пишется, уже без блока рассуждения; пустой, когда ответа нет. */
    val streaming: String = "",
    /** Сообщение об ошибке для человека; `null`, если всё в порядке. */
    val error: String? = null,
    val phase: EmergencyPhase = EmergencyPhase.IDLE,
    /** Секунды с начала текущей фазы. */
    val elapsedSeconds: Int = 0,
    /** Сколько процентов разговора модель уже прочла, 0..100. */
    val readProgress: Int = 0,
    /** Сколько секунд занял последний ответ; 0 — ответа ещё не было. */
    val lastAnswerSeconds: Int = 0,
)
