package com.briverix.vault.core.geo

import java.time.Instant

/** Точка геолокации: широта/долгота, опциональная точность, момент. */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val at: Instant,
)
