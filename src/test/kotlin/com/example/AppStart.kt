package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.stubs.StubServers
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README), not an assertion test: starts the stand-ins of stubs/servers, then
 * the app as the launcher would (Application, then MainActivity through its lifecycle), prints
 * the texts on screen and writes target/appstart.png.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
    @Test
    fun start() {
        StubServers.startAll()
        println("D1 stand-in: ${StubServers.d1BaseUrl} (enter it as the worker URL in Server settings)")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val root = controller.get().window.decorView
        val compose = root.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView
        val owner = compose.getChildAt(0) as RootForTest
        println("on screen: " + texts(owner.semanticsOwner.unmergedRootSemanticsNode).joinToString(" | "))
        // Native graphics exist for x86_64 only (nativeruntime 1.0.19): the picture is a bonus.
        runCatching {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            File("target/appstart.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote target/appstart.png ${bmp.width}x${bmp.height}")
        }.onFailure { println("no screenshot on this machine: $it") }
        controller.pause().stop().destroy()
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString()) +
            node.children.flatMap(::texts)
}
