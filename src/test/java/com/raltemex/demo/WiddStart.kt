/*
 * Captures what the app shows after a start, so it can be inspected by hand. The test lets startup
 * work settle and walks the unmerged semantics tree, collecting every displayed text and every
 * field value. It writes them to scherm.txt and standard output, then copies the window's pixels
 * into scherm.png.
 */
package com.raltemex.demo

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn -B test -Dtest=WiddStart`): starts the stand-ins and the app as
 * a phone would, then leaves the screen's visible texts and a screenshot in target/start/.
 * `-Dwidd.bedrijf=CODE` starts with that company code saved, as on a second start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class WiddStart {
    private val compose = widdApp()

    @get:Rule
    val regels = widdRegels(compose, System.getProperty("widd.bedrijf")?.takeIf { it.isNotBlank() })

    @Test
    fun start() {
        // waitForIdle does not track the background work of startup. The two-second pause gives
        // that work time, and the second idle lets its results render.
        compose.waitForIdle()
        Thread.sleep(2_000)
        compose.waitForIdle()
        val map = File("target/start").apply { mkdirs() }
        // The tree is read unmerged so that every text node is reached on its own. It is walked
        // depth first, taking a node's own texts and then its field content before the texts of
        // its children.
        val teksten = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { wortel ->
            fun verzamel(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
                (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                    (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) } ?: emptyList()) +
                    node.children.flatMap { verzamel(it) }
            verzamel(wortel)
        }
        File(map, "scherm.txt").writeText(teksten.joinToString("\n") + "\n")
        println(teksten.joinToString("\n"))
        val window = compose.activity.window
        val beeld = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        // The copy finishes through a handler on the main looper, so that looper is idled before
        // the bitmap is written.
        PixelCopy.request(window, beeld, {}, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        File(map, "scherm.png").outputStream().use { beeld.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
