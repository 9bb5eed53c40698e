/*
 * Models the local model's lifecycle as one of four states: unloaded, loading, ready or failed.
 */
package com.briverix.vault.core.llm

/** Состояние локальной модели. */
sealed interface ModelState {
    data object Unloaded : ModelState
    data object Loading : ModelState
    data class Ready(val fileName: String) : ModelState
    data class Failed(val reason: String) : ModelState
}
