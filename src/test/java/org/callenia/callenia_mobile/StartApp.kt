package org.callenia.callenia_mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README's start command runs it): the host's part only. MainActivity comes up
 * against the stand-in hub; the texts on the screen are printed and the screen is written to
 * target/screen.png. Then each line on standard input is the user's finger or keyboard, and the
 * screen is shown again:
 *   click TEXT | longpress TEXT | drag TEXT DX DY | type FIELD TEXT | type - TEXT (focused field)
 *   back | pick PATH (answers the open file picker) | wait MILLIS
 * Not a test: surefire's names leave it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : HostedAppTest() {
    @Test
    fun start() {
        println("Hub: ${app.sessionStore.getServerBaseUrl()} (contas em stubs/hub-data.json)")
        launch()
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            runCatching { act(line) }.onFailure { println("! ${it.message?.lines()?.first()}") }
            show()
        }
    }

    private fun node(text: String) =
        compose.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).onFirst()

    private fun act(line: String) {
        val words = line.split(" ")
        val rest = line.substringAfter(" ", "")
        when (words[0]) {
            "click" -> node(rest).performClick()
            "longpress" -> node(rest).performTouchInput { longClick() }
            "drag" -> node(words.subList(1, words.size - 2).joinToString(" ")).performTouchInput {
                down(center)
                advanceEventTime(600)
                moveBy(Offset(words[words.size - 2].toFloat(), words.last().toFloat()))
                up()
            }
            "type" -> {
                val text = rest.substringAfter(" ")
                val field = if (words[1] == "-") isFocused() else hasSetTextAction() and hasText(words[1], substring = true)
                compose.onNode(field).performTextInput(text)
            }
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "pick" -> scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                val data = Intent().setData(Uri.fromFile(File(rest).absoluteFile))
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data)
            }
            "wait" -> Thread.sleep(rest.toLong())
            else -> println("? comandos: click, longpress, drag, type, back, pick, wait")
        }
    }

    /** Lets the hub's replies land, then prints the screen's texts and writes its picture. */
    private fun show() {
        repeat(3) {
            compose.waitForIdle()
            Thread.sleep(300)
        }
        compose.waitForIdle()
        println("--- tela ---")
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { printTexts(it) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("(imagem: target/screen.png)")
    }

    private fun printTexts(node: SemanticsNode) {
        val config = node.config
        val parts = listOfNotNull(
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "<$it>" },
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
        )
        if (parts.isNotEmpty()) println(parts.joinToString(" "))
        node.children.forEach { printTexts(it) }
    }
}
