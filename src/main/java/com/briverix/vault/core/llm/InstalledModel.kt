package com.briverix.vault.core.llm

import java.io.File

/** A model file already present on the device. */
data class InstalledModel(val file: File, val sizeBytes: Long) {
    /**
     * Only the file name, without the directory path.
     */
    val name: String get() = file.name
}
