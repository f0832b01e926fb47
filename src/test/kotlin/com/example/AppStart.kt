package com.example

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.stubs.StubServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start command (README), not an assertion test: starts the stand-ins of stubs/servers, then
 * the app as the launcher would (Application, then MainActivity through its lifecycle) and
 * prints the texts on screen.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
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
        controller.pause().stop().destroy()
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString()) +
            node.children.flatMap(::texts)
}
