package com.briverix.vault.core.media

/** What the camera captures; the route segment is the constant's name. */
enum class CaptureMode { PHOTO, VIDEO }
