/*
 * Immutable pair of the release archive's build time and byte size.
 */
package com.briverix.vault.core.deadman

import java.time.Instant

data class ReleaseArchiveInfo(val builtAt: Instant, val sizeBytes: Long)
