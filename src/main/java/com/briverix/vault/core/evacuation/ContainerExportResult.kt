package com.briverix.vault.core.evacuation

/** Сколько байт записано и сколько файлов ушло в контейнер. */
data class ContainerExportResult(
    val bytesWritten: Long,
    val blobCount: Int,
)
