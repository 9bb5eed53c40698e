package com.briverix.vault

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.drawToBitmap
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper

/**
 * The start command (README): runs the app in its host here, Robolectric. BlackboxApp starts,
 * MainActivity is created and shown, the screen is written to target/screen.png and the texts on
 * it are printed. Not a test: its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // The constellation background animates for ever: frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets Compose lay out and draw a second of frames, the fade-in included.
        repeat(60) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }
        val root = activity.window.decorView
        val png = File(System.getProperty("start.png", "target/screen.png"))
        png.parentFile?.mkdirs()
        png.outputStream().use { root.drawToBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.absolutePath}")
        println("Texts on screen:")
        composeRoots(root).forEach { texts(it.semanticsOwner.unmergedRootSemanticsNode).forEach { line -> println("  $line") } }
    }

    private fun composeRoots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + node.children.flatMap { texts(it) }
}
