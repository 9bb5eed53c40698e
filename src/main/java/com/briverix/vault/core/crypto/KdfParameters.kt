package com.briverix.vault.core.crypto

/**
 * Параметры KDF: идентификатор алгоритма, число итераций и соль.
 */
class KdfParameters(
    /** Байт идентификатора алгоритма KDF. */
    val algorithmId: Byte,
    /** Число итераций. */
    val iterations: Int,
    /** Соль. */
    val salt: ByteArray,
) {
    /**
     * ByteArray equality is by reference, so salt is compared by content here.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (
            other is KdfParameters &&
                algorithmId == other.algorithmId &&
                iterations == other.iterations &&
                salt.contentEquals(other.salt)
            )

    // Соль учитывается по содержимому массива, а не по ссылке.
    override fun hashCode(): Int {
        // Matches equals. Mutating salt after use as a map key changes the hash.
        var result = algorithmId.toInt()
        result = 31 * result + iterations
        result = 31 * result + salt.contentHashCode()
        return result
    }
}
