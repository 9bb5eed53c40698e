package com.briverix.vault.ui.background

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * The living-network simulation behind the constellation background: a fixed roster of nodes drifting in a
 * normalised `[0,1] × [0,1]` field, plus an adjacency of which pairs are currently linked (within a link radius)
 * and how close each pair sits.
 *
 * Pure, no Compose, no Android — a deterministic generator plus fixed-step Euler drift.
 */
class ConstellationField(val count: Int) {
    private val px = FloatArray(count) // normalised x in [0,1]
    private val py = FloatArray(count) // normalised y in [0,1]
    private val vx = FloatArray(count) // velocity (normalised-x units per second)
    private val vy = FloatArray(count)
    private val scale = FloatArray(count) // per-node size factor, baked once

    /**
     * Only the upper triangle (i < j) at index i * count + j is ever written, so the diagonal and
     * lower half stay false.
     */
    private val linked = BooleanArray(count * count)
    /**
     * Written only for linked pairs; unlinked slots keep stale values, so read this only where
     * linked is true.
     */
    private val closeness = FloatArray(count * count) // 0 (at link radius) .. 1 (coincident)

    /** Seed positions, headings and sizes once. Speeds sit at 0.006–0.020 field units per second. */
    init {
        // A fixed seed yields the same positions, headings, speeds and sizes on every run.
        val rng = Random(SEED)
        for (i in 0 until count) {
            px[i] = rng.nextFloat()
            py[i] = rng.nextFloat()
            val heading = rng.nextFloat() * 2f * PI.toFloat()
            val speed = 0.006f + rng.nextFloat() * 0.014f
            vx[i] = cos(heading.toDouble()).toFloat() * speed
            vy[i] = sin(heading.toDouble()).toFloat() * speed
            // Size factor falls in 0.7–1.6.
            scale[i] = 0.7f + rng.nextFloat() * 0.9f
        }
    }

    fun x(index: Int): Float = px[index]
    fun y(index: Int): Float = py[index]

    /** Per-node size factor (applied to the glyph/dot radius). */
    fun radiusScale(index: Int): Float = scale[index]

    /** Advance every node by [seconds], reflecting it off the field edges. A non-positive step is a no-op. */
    fun advance(seconds: Float) {
        if (seconds <= 0f) return
        for (i in 0 until count) {
            px[i] += vx[i] * seconds
            py[i] += vy[i] * seconds
            // Clamping drops any overshoot instead of mirroring it, so a node always ends a step
            // inside [0,1].
            if (px[i]   <0f) {
                px[i] = 0f
                vx[i] = -vx[i]
            }
            if (px[i]   >1f) {
                px[i] = 1f
                vx[i] = -vx[i]
            }
            if (py[i]   <0f) {
                py[i] = 0f
                vy[i] = -vy[i]
            }
            if (py[i]   >1f) {
                py[i] = 1f
                vy[i] = -vy[i]
            }
        }
    }

    /**
     * Rebuild the adjacency: a pair is linked when its distance — measured in an *aspect-corrected* field, where the
     * x axis spans [aspect] times the y axis, so a link reads as the same physical screen distance in both
     * directions — is below [linkDistance]. [closeness] records `1 − dist / linkDistance` for pairs that link, so
     * nearer pairs read a touch stronger when drawn.
     */
    fun updateAdjacency(linkDistance: Float, aspect: Float) {
        // Squared distances are compared so sqrt runs only for pairs that link.
        val limit =
            linkDistance * linkDistance
        for (i in 0 until count) {
            for (j in i + 1 until count) {
                // With aspect 2, an x gap of 0.1 counts as 0.2, the same as a y gap of 0.2.
                val ddx = (px[i] - px[j]) * aspect
                val ddy = py[i] - py[j]
                val dist2 = ddx * ddx + ddy * ddy
                val idx = i * count + j
                if (dist2 < limit) {
                    linked[idx] = true
                    // With linkDistance 0.2 and distance 0.05, closeness is 1 − 0.25 = 0.75.
                    closeness[idx] = 1f - sqrt(dist2) / linkDistance
                } else {
                    linked[idx] = false
                }
            }
        }
    }

    /** Visit each currently-linked pair `(i, j)` with `i < j` and its closeness, in a stable order. */
    fun forEachLink(action: (Int, Int, Float) -> Unit) {
        for (i in 0 until count) {
            for (j in i + 1 until count) {
                val idx = i * count + j
                if (linked[idx]) action(i, j, closeness[idx])
            }
        }
    }

    /**
     * Visit every triangle of three mutually-linked nodes, derived from the current adjacency.
     */
    fun forEachTriangle(action: (Int, Int, Int) -> Unit) {
        for (i in 0 until count)
            for (j in i + 1 until count) {
                if (!linked[i * count + j]) continue
                // k > j > i reports each triangle once; the j loop skips k when i and j are
                // unlinked.
                for (k in j + 1 until count) if (linked[i * count + k] && linked[j * count + k]) action(i, j, k)
            }
    }

    /**
     * Takes the flat index i * count + j with i < j.
     */
    fun isLinked(index: Int): Boolean = linked[index]

    fun closenessAt(index: Int): Float = closeness[index]

    private companion object {
        const val SEED = 569769 // a fixed roster — stable across launches
    }
}
