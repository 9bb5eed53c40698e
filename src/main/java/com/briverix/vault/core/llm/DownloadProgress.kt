package com.briverix.vault.core.llm

/** Byte-level progress for a model download. */
data class DownloadProgress(val done: Long, val total: Long) {
    /**
     * A total of zero or less gives 0. For example, 512 of 2048 bytes gives 25. The result is not
     * clamped, so done above total gives more than 100.
     */
    val percent: Int get() = if (total > 0) ((done * 100) / total).toInt() else 0
}
