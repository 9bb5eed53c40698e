package com.briverix.vault.core.evacuation

import java.nio.ByteBuffer

/**
 * Формат контейнера вывода:
 *
 * HEADER (17 байт, в открытом виде — проверяется до расшифровки, но истинность
 * любой строки проверяет аутентификация чанка):
 *   magic(4 "BBS1") version(1) chunkBytes(4) noncePrefix(8)
 *
 * ДАЛЕЕ — переменное число чанков GCM. Чанк i несёт свои chunkBytes открытого
 * текста (последний — остаток) и 16 байт тега:
 *   nonce_i    = noncePrefix(8) || счётчик i (4, big-endian)
 *   AAD_i      = HEADER || счётчик i (4, big-endian) || признак последнего (1)
 *   шифртекст  = GCM(ключ файла, nonce_i, AAD_i, chunkBytes)
 *
 * Признак «последний» в AAD — анти-усечение: без него отрезанный хвост
 * проходил бы аутентификацию уже корректно распознанного чанка.
 */
internal object ChunkedGcm {

    const val TRANSFORMATION = "AES/GCM/NoPadding"
    const val CHUNK_BYTES = 64 * 1024
    const val TAG_BITS = 128
    const val TAG_BYTES = TAG_BITS / 8
    const val NONCE_PREFIX_BYTES = 8
    const val VERSION: Byte = 1

    /** 'BBS1'. */
    const val MAGIC: Int = 0x4242_5331

    /** magic + version + chunkBytes + noncePrefix. */
    const val HEADER_BYTES = Int.SIZE_BYTES + Byte.SIZE_BYTES + Int.SIZE_BYTES + NONCE_PREFIX_BYTES

    /**
     * The nonce prefix must be exactly 8 bytes: a longer one overflows the 17-byte buffer, and a
     * shorter one leaves trailing zeros.
     */
    fun header(noncePrefix: ByteArray): ByteArray =
        ByteBuffer.allocate(HEADER_BYTES)
            .putInt(MAGIC)
            .put(VERSION)
            .putInt(CHUNK_BYTES)
            .put(noncePrefix)
            .array()

    /**
     * 8 prefix bytes plus a 4-byte counter give 12 bytes, the usual GCM nonce length. For example,
     * index 1 appends 00 00 00 01.
     */
    fun nonce(noncePrefix: ByteArray, index: Int): ByteArray =
        ByteBuffer.allocate(12)
            .put(noncePrefix)
            .putInt(index)
            .array()

    /**
     * The result is 17 + 4 + 1 = 22 bytes. Only the last flag differs between a final chunk and a
     * non-final chunk with the same index.
     */
    fun aad(header: ByteArray, index: Int, isLast: Boolean): ByteArray =
        ByteBuffer.allocate(header.size + Int.SIZE_BYTES + 1)
            .put(header)
            .putInt(index)
            .put(if (isLast) 1.toByte() else 0.toByte())
            .array()
}
