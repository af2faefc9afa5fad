/*
 * The start, in place of a device: starts the stub server, then MainActivity under Robolectric
 * pointed at it, waits until Discover shows the stub's creators and writes a picture of the screen
 * to target/privivel-start.png. The README's start command runs it.
 */
package com.privivel.stub

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.privivel.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val server = StubServer.shared.pointAppHere()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Network replies come back on the main looper, which Robolectric runs only when told to.
        rule.waitUntil(30_000) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.onAllNodesWithText("Ananya Rao").fetchSemanticsNodes().isNotEmpty()
        }
        rule.waitForIdle()
        val picture = File("target/privivel-start.png")
        picture.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PriviVel is showing Discover from ${server.baseUrl}; picture: ${picture.absolutePath}")
    }
}
