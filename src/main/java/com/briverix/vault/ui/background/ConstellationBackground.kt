/*
 * Draws an animated backdrop of drifting points joined by lines and faint triangles, over a radial
 * gradient. A frame loop advances the remembered field and bumps a counter that the Canvas reads,
 * which forces a redraw every frame. Each draw recomputes adjacency for the current size, then
 * paints triangles, lines and points in that order, so points end up on top.
 */
package com.briverix.vault.ui.background

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalInspectionMode
import com.briverix.vault.ui.theme.BlackboxPalette

/**
 * Фон-созвездие: точки дрейфуют, близкие точки соединяются линиями —
 * чем ближе точки, тем ярче линия. Под всем лежит радиальный градиент фона.
 */
@Composable
fun ConstellationBackground(
    modifier: Modifier = Modifier,
    count: Int = 26,
    linkDistance: Float = 0.12f,
    accent: Color = BlackboxPalette.accentSoft,
) {
    // A new field is created only when count changes; otherwise it survives recomposition.
    val field = remember(count) { ConstellationField(count) }
    val path = remember { Path() }
    // Only changed to invalidate the Canvas; its value is never used for drawing.
    var frame by remember { mutableIntStateOf(0) }
    val inspecting = LocalInspectionMode.current

    // В превью/инспекции кадры не крутим — достаточно статичного кадра.
    if (!inspecting) {
        // Keyed on field, so a new count cancels this loop and starts one for the new field.
        LaunchedEffect(field) {
            var lastNanos = 0L
            while (true) {
                withFrameNanos { now ->
                    val dt = if (lastNanos == 0L) 0f else (now - lastNanos) / 1_000_000_000f
                    lastNanos = now
                    // The clamp caps a step at 0.05 s, so a long stall moves points no further
                    // than one 0.05 s step.
                    field.advance(dt.coerceIn(0f, 0.05f))
                    frame++
                }
            }
        }
    }

    Canvas(modifier) {
        // Reading the state inside the draw block subscribes this Canvas to every frame change.
        @Suppress("UNUSED_EXPRESSION") frame // перерисовка на каждый кадр
        // фон и глубина
        drawRect(
            Brush.radialGradient(
                listOf(BlackboxPalette.background, BlackboxPalette.backgroundDeep),
                center = Offset(size.width * 0.5f, size.height * 0.32f),
                radius = size.maxDimension * 0.85f,
            )
        )
        // Adjacency is refreshed on every draw, so it follows both point motion and resizing.
        val aspect = size.width / size.height
        field.updateAdjacency(linkDistance, aspect)

        // лёгкая заливка под связанными треугольниками
        for (a in 0 until field.count) {
            for (b in a + 1 until field.count) {
                // Links live in a flat count-by-count table indexed as count*a+b, e.g. a=2, b=5,
                // count 26 gives 57.
                if (!field.isLinked(field.count * a + b)) continue
                for (c in b + 1 until field.count) {
                    // A triangle is filled only when all three of its pairs are linked.
                    if (!field.isLinked(field.count * a + c) || !field.isLinked(field.count * b + c)) continue
                    // One Path is reused for every triangle, so it must be cleared first.
                    path.reset()
                    path.moveTo(field.x(a) * size.width, field.y(a) * size.height)
                    path.lineTo(field.x(b) * size.width, field.y(b) * size.height)
                    path.lineTo(field.x(c) * size.width, field.y(c) * size.height)
                    path.close()
                    drawPath(path, color = accent.copy(alpha = 0.018f))
                }
            }
        }

        // линии: яркость = близость точек
        for (a in 0 until field.count) {
            for (b in a + 1 until field.count) {
                val index = field.count * a + b
                if (!field.isLinked(index)) continue
                // Line alpha scales with closeness, e.g. 0.5 gives 0.22*0.5 = 0.11.
                val closeness = field.closenessAt(index)
                drawLine(
                    color = accent.copy(alpha = 0.22f * closeness),
                    start = Offset(field.x(a) * size.width, field.y(a) * size.height),
                    end = Offset(field.x(b) * size.width, field.y(b) * size.height),
                    strokeWidth = 1f,
                )
            }
        }

        // точки
        for (i in 0 until field.count) {
            // Field coordinates are multiplied by canvas width and height, so they act as
            // fractions of the canvas.
            val center = Offset(field.x(i) * size.width, field.y(i) * size.height)
            val p = field.radiusScale(i)
            // A faint 7-unit halo, then a brighter 1.9-unit core, both scaled by the point's
            // radius factor.
            drawCircle(accent.copy(alpha = 0.10f), radius = 7f * p, center = center)
            drawCircle(accent.copy(alpha = 0.85f), radius = 1.9f * p, center = center)
        }
    }
}
