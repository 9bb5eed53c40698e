package com.briverix.vault.core.llm

/**
 * Модель, которую можно скачать: описание, размер и ссылка на веса.
 */
data class ModelOffer(
    val id: String,
    val title: String,
    val parameters: String,
    val quant: String,
    val sizeBytes: Long,
    val url: String,
    /** Под этим именем веса лежат на устройстве. */
    val fileName: String,
    val note: String,
    val reasoning: Boolean,
) {
    /**
     * Whole mebibytes, rounded down: 1,572,864 bytes gives 1.
     */
    val sizeMegabytes: Long get() = sizeBytes / 1048576
}
