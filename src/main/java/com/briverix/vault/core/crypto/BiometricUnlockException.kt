/*
 * Sealed set of outcomes thrown by BiometricUnlock, letting callers match every case; only
 * Unavailable and Failed take a caller-supplied message, the others carry fixed text.
 */
package com.briverix.vault.core.crypto

sealed class BiometricUnlockException(message: String, cause: Throwable? = null) :
    Exception(message, cause) {

    class Unavailable(message: String) : BiometricUnlockException(message)

    class NotEnrolled : BiometricUnlockException("Быстрый вход не настроен")

    class Cancelled : BiometricUnlockException("Отменено")

    /** Биометрические данные устройства изменились; старый ключ уже инвалидирован. */
    class Invalidated :
        BiometricUnlockException("Биометрия изменилась, включите вход заново")

    class Failed(message: String) : BiometricUnlockException(message)
}
