/*
 * Exception type that carries a message and an optional underlying cause.
 */
package com.briverix.vault.core.evacuation

class ContainerException(message: String, cause: Throwable? = null) : Exception(message, cause)
