package org.callenia.callenia_mobile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The app's start (README's start command runs it): the host's part only. MainActivity comes up
 * against the stand-in hub; the texts on the screen are printed and the screen is written to
 * target/screen.png. Then each line on standard input is the user's finger or keyboard, and the
 * screen is shown again:
 *   click TEXT | longpress TEXT | drag TEXT DX DY | swipe TEXT DX DY | type FIELD TEXT | type - TEXT (the last field shown)
 *   slide N VALUE (the N-th slider) | back | pick PATH (answers the open file picker) | wait MILLIS
 * Not a test: surefire's names leave it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : HostedAppTest() {
    private var lastToast: Any? = null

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
                moveBy(Offset(1f, 0f))
                moveBy(Offset(words[words.size - 2].toFloat(), words.last().toFloat()))
                up()
            }
            "swipe" -> node(words.subList(1, words.size - 2).joinToString(" ")).performTouchInput {
                swipe(center, center + Offset(words[words.size - 2].toFloat(), words.last().toFloat()), 100)
            }
            "type" -> {
                val text = rest.substringAfter(" ")
                val fields = compose.onAllNodes(hasSetTextAction() and (if (words[1] == "-") isEnabled() else hasText(words[1], true)))
                (if (words[1] == "-") fields.onLast() else fields.onFirst()).performTextReplacement(text)
            }
            "slide" -> compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[words[1].toInt()]
                .performSemanticsAction(SemanticsActions.SetProgress) { it(words[2].toFloat()) }
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            "pick" -> scenario.onActivity { activity ->
                val picker = shadowOf(activity).nextStartedActivityForResult
                val data = Intent().setData(Uri.fromFile(File(rest).absoluteFile))
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data)
            }
            "wait" -> Thread.sleep(rest.toLong())
            else -> println("? comandos: click, longpress, drag, swipe, type, slide, back, pick, wait")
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
        ShadowToast.getLatestToast()?.let { toast ->
            if (toast !== lastToast) println("(aviso) ${ShadowToast.getTextOfLatestToast()}")
            lastToast = toast
        }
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
