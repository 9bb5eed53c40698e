package com.briverix.vault.core.evacuation

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The container stream that export, restore and the release archive are written through. */
class ChunkedGcmStreamTest {

    private val key = Random(7).nextBytes(32)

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
            val plain = Random(size).nextBytes(size)
            assertArrayEquals(plain, open(seal(plain)))
        }
    }

    @Test
    fun refusesWrongKeyTamperingAndTruncation() {
        val sealed = seal(Random(1).nextBytes(2 * ChunkedGcm.CHUNK_BYTES + 5))
        assertThrows(IOException::class.java) { open(sealed, Random(8).nextBytes(32)) }
        val flipped = sealed.copyOf().also { it[ChunkedGcm.HEADER_BYTES + 3] = (it[ChunkedGcm.HEADER_BYTES + 3] + 1).toByte() }
        assertThrows(IOException::class.java) { open(flipped) }
        // Cutting off the last chunk leaves whole chunks, but the new last one was sealed as not last.
        val chunk = ChunkedGcm.CHUNK_BYTES + ChunkedGcm.TAG_BYTES
        assertThrows(IOException::class.java) { open(sealed.copyOf(ChunkedGcm.HEADER_BYTES + 2 * chunk)) }
    }
}
