/*
 * Stand-in for the device: starts the app as a launcher does, under Robolectric, against the
 * billing gateway stand-in on this machine, then prints the texts of the first screen and saves it
 * as target/first-screen.png. Not one of the tests; run it with: mvn -B test -Dtest=AppHost
 */
package com.elriro.blocker.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.elriro.blocker.ElriroApp
import com.elriro.blocker.ui.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppHost {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startGateway() {
            val gateway = BillingGateway().start()
            System.setProperty("appublock.base_url", gateway.baseUrl)
            println("gateway stand-in: ${gateway.baseUrl}")
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ElriroApp.get().blocklist.isReady.value
        }
        rule.waitForIdle()
        val texts = ArrayList<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts.add(it.text) }
            node.children.forEach(::collect)
        }
        collect(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("first screen:")
        texts.forEach { println("  $it") }
        println("blocklist: ${ElriroApp.get().blocklist.loadedCount.value} domains loaded")

        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/first-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${png.absolutePath}")
    }
}
