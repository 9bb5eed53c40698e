/*
 * Defines the base path segment of each navigation route, to which callers append ids and modes
 * after slashes.
 */
package com.briverix.vault

/** Маршруты навигации хранилища. */
object Routes {
    const val VAULT = "vault"
    const val AUDIO = "audio"
    const val PHOTO = "photo"
    const val CAMERA = "camera"
    const val SETTINGS = "settings"
    const val EMERGENCY = "emergency"
    const val ENTRY = "entry"
    const val DEAD_MANS = "deadmans"
}
