package com.briverix.vault.core.evacuation

import com.briverix.vault.data.db.model.VaultLayer

/** Что выбрали вынести. */
sealed interface ExportScope {

    /**
     * Carries no data, so all instances are equal.
     */
    data object Everything : ExportScope

    data class Layer(val layer: VaultLayer) : ExportScope

    /** Точечный перенос выбранных записей. */
    data class Entries(val ids: Set<String>) : ExportScope
}
