/*
 * Turns positional reads into a sequential stream by keeping its own offset, which moves only by
 * bytes actually read or skipped; closing goes straight to the source.
 */
package com.briverix.vault.core.io

import java.io.InputStream

/**
 * Последовательный `InputStream` поверх позиционного [VaultBlobSource].
 * Закрытие потока закрывает источник, а тот стирает расшифрованный чанк.
 */
class VaultBlobInputStream(private val source: VaultBlobSource) : InputStream() {

    private var position = 0L

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val read = source.read(position, b, off, len)
        if (read > 0) position += read
        return read
    }

    override fun skip(n: Long): Long {
        // Clamps to the bytes left and never goes negative: size 10, position 8, n 5 advances 2.
        val advanced = (source.size - position).coerceAtMost(n).coerceAtLeast(0)
        position += advanced
        return advanced
    }

    override fun available(): Int =
        (source.size - position).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    override fun close() = source.close()
}
