package com.briverix.vault.core.evacuation

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The container stream that export, restore and the release archive are written through. */
class ChunkedGcmStreamTest {

    private val key = bytes(7, 32)

    // java.util.Random, not Kotlin's: on this class path Kotlin's asks android.os.Build, which a
    // plain JVM test must not load (it would break the Robolectric tests in the same JVM).
    private fun bytes(seed: Long, size: Int) = ByteArray(size).also { Random(seed).nextBytes(it) }

    private fun seal(plain: ByteArray): ByteArray {
        val sink = ByteArrayOutputStream()
        ChunkedGcmOutputStream(sink, key).use { it.write(plain) }
        return sink.toByteArray()
    }

    private fun open(sealed: ByteArray, with: ByteArray = key): ByteArray =
        ChunkedGcmInputStream(ByteArrayInputStream(sealed), with).use { it.readBytes() }

    @Test
    fun roundTripAcrossChunkBoundaries() {
        for (size in listOf(0, ChunkedGcm.CHUNK_BYTES, 2 * ChunkedGcm.CHUNK_BYTES + 5)) {
            val plain = bytes(size.toLong(), size)
            assertArrayEquals(plain, open(seal(plain)))
        }
        // An empty container ends at once for single-byte reads too.
        assertEquals(-1, ChunkedGcmInputStream(ByteArrayInputStream(seal(ByteArray(0))), key).read())
    }

    @Test
    fun refusesWrongKeyTamperingAndTruncation() {
        val sealed = seal(bytes(1, 2 * ChunkedGcm.CHUNK_BYTES + 5))
        assertThrows(IOException::class.java) { open(sealed, bytes(8, 32)) }
        val flipped = sealed.copyOf().also { it[ChunkedGcm.HEADER_BYTES + 3] = (it[ChunkedGcm.HEADER_BYTES + 3] + 1).toByte() }
        assertThrows(IOException::class.java) { open(flipped) }
        // Cutting off the last chunk leaves whole chunks, but the new last one was sealed as not last.
        val chunk = ChunkedGcm.CHUNK_BYTES + ChunkedGcm.TAG_BYTES
        assertThrows(IOException::class.java) { open(sealed.copyOf(ChunkedGcm.HEADER_BYTES + 2 * chunk)) }
        // With every chunk cut off, the header alone is a cut container, not an empty one.
        assertThrows(IOException::class.java) { open(sealed.copyOf(ChunkedGcm.HEADER_BYTES)) }
    }
}
