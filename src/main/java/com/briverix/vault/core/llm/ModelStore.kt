package com.briverix.vault.core.llm

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.briverix.vault.core.state.DeviceStateStore
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Хранилище файлов весов. Модель — это просто `.gguf` в приватной папке приложения
 * (app-specific storage), недоступной другим приложениям.
 */
class ModelStore(context: Context) {

    private val root: File = File(context.applicationContext.filesDir, DIRECTORY).apply { mkdirs() }
    private val state = DeviceStateStore(context)

    fun installed(): List<InstalledModel> =
        (root.listFiles()?.filter { it.isFile && it.name.endsWith(EXTENSION, ignoreCase = true) } ?: emptyList())
            .map { InstalledModel(it, it.length()) }
            .sortedByDescending { it.sizeBytes }

    /** Выбранная пользователем модель либо самая большая из установленных; null — моделей нет. */
    fun active(): InstalledModel? {
        val all = installed()
        if (all.isEmpty()) return null
        val chosen = state.getString(KEY_ACTIVE)
        // If the stored name is no longer installed, this falls back to the largest file, because
        // installed() sorts by size descending.
        return all.firstOrNull { it.name == chosen } ?: all.first()
    }

    fun setActive(model: InstalledModel) {
        state.put(KEY_ACTIVE, model.name)
    }

    /**
     * The check is strict and adds 300 MiB. For example, a 4 GiB model needs more than 4.3 GiB
     * usable.
     */
    fun hasRoomFor(bytes: Long): Boolean = root.usableSpace > bytes + SPACE_MARGIN

    fun freeBytes(): Long = root.usableSpace

    /**
     * Копирует выбранный файл в приватную папку и делает его активным.
     * Потоковое копирование (без загрузки целиком в память). Кидает IllegalArgumentException,
     * если выбран не `.gguf`.
     */
    suspend fun install(context: Context, source: Uri): InstalledModel = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val name = resolver.query(source, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) cursor.getString(column) else null
            } ?: "model$EXTENSION"
        require(name.endsWith(EXTENSION, ignoreCase = true)) { "Нужен файл $EXTENSION" }

        // Replacing the separator keeps a display name containing '/' as one file directly inside
        // root.
        val target = File(root, name.replace(File.separatorChar, '_'))
        // Копируем во временный файл, чтобы сбой посреди копирования не оставил битые веса под целевым именем.
        val partial = File(root, "${target.name}.part")
        try {
            resolver.openInputStream(source)?.use { input ->
                partial.outputStream().use { output -> input.copyTo(output) }
            } ?: throw IOException("Не удалось открыть файл весов")
            // An existing model with the same name is replaced by the new copy.
            if (target.exists()) target.delete()
            if (!partial.renameTo(target)) throw IOException("Не удалось сохранить веса")
        } catch (e: Throwable) {
            partial.delete()
            throw e
        }
        val model = InstalledModel(target, target.length())
        setActive(model)
        model
    }

    fun remove(model: InstalledModel) {
        model.file.delete()
        // This also removes a leftover partial copy from an interrupted install of the same name.
        File(root, "${model.name}.part").delete()
        if (state.getString(KEY_ACTIVE) == model.name) {
            // The next active model is the largest one remaining.
            val next = installed().firstOrNull()
            if (next != null) setActive(next) else state.remove(KEY_ACTIVE)
        }
    }

    fun removeAll() {
        root.listFiles()?.forEach { it.delete() }
        state.remove(KEY_ACTIVE)
    }

    private companion object {
        const val DIRECTORY = "llm"
        const val EXTENSION = ".gguf"
        const val KEY_ACTIVE = "llm.active"

        /** Запас, чтобы не заполнить хранилище вплотную при копировании. */
        const val SPACE_MARGIN = 300L * 1024 * 1024
    }
}
