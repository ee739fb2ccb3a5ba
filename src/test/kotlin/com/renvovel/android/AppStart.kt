package com.renvovel.android

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start under Robolectric (README: the start command): the backend stand-in runs, the settings
 * point at it, MainActivity opens, the first screen loads; its texts are printed and a screenshot
 * is saved to target/screenshots/start.png. Not part of the test run (no *Test name).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        TestHost.start().use { backend ->
            println("backend stand-in at ${backend.url}")
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitUntil(20_000) {
                    // the main looper's clock moves on, as on a device
                    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
                    compose.onAllNodes(hasText("Подписка не активна") or hasText("Подключить") or hasText("Повторить"))
                        .fetchSemanticsNodes().isNotEmpty()
                }
                compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
                    fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                        n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen: $it") }
                        n.children.forEach(::walk)
                    }
                    walk(root)
                }
                scenario.onActivity { activity ->
                    val out = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
                    out.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: ${out.absolutePath}")
                }
            }
        }
    }
}
