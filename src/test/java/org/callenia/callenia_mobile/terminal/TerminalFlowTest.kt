/*
 * Runs the Linux machine's terminal through the UI and watches the stdin messages the hub
 * receives: a typed line, its newline and Ctrl+C. One test checks that scrollback taller than the
 * view leaves the size reported to the hub unchanged. Another puts TerminalScreen straight into
 * the activity for a machine the hub does not know, to see the error shown.
 */
package org.callenia.callenia_mobile.terminal

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.jsonPrimitive
import org.callenia.callenia_mobile.HostedAppTest
import org.callenia.callenia_mobile.ui.device.terminal.TerminalScreen
import org.callenia.callenia_mobile.ui.theme.CalleNiaTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalFlowTest : HostedAppTest() {
    private val linux = "m-linux-01"

    /**
     * The data of every stdin message the hub got for the machine, in the hub's order.
     */
    private fun stdin() = hub.terminalMessages(linux)
        .filter { it["type"]!!.jsonPrimitive.content == "stdin" }.map { it["data"]!!.jsonPrimitive.content }

    /** Signs in and opens srv-backup's terminal, up to its first resize reaching the hub. */
    private fun openTerminal() {
        signIn()
        compose.onNodeWithText("srv-backup").performClick()
        awaitText("Terminal")
        compose.onNodeWithText("Terminal").performClick()
        // Waiting for the first size report means the session is open before any input is sent.
        awaitMain { hub.terminalSize(linux) != null }
    }

    @Test
    fun aTypedLineEchoesAndKeysReachTheShell() {
        openTerminal()

        compose.onNode(hasSetTextAction()).performTextInput("echo oi")
        compose.onNodeWithContentDescription("Enviar").performClick()
        awaitText("echo oi", substring = true)
        compose.onNodeWithText("Ctrl+C").performClick()
        awaitMain { stdin().size == 3 }
        // The line and its newline arrive as two messages, and Ctrl+C is sent as control character
        // 0x03.
        assertEquals(listOf("echo oi", "\n", "\u0003"), stdin())
    }

    @Test
    fun scrollbackTallerThanTheScreenKeepsTheTerminalSize() {
        openTerminal()
        val size = hub.terminalSize(linux)!!

        // Twice the row count the hub was given, so the output outgrows the screen.
        val lines = size.second * 2
        compose.onNode(hasSetTextAction()).performTextInput((1..lines).joinToString("\n") { "linha $it" })
        compose.onNodeWithContentDescription("Enviar").performClick()
        awaitText("linha $lines", substring = true)
        // The socket keeps order, so a resize sent before this key has reached the hub by then.
        compose.onNodeWithText("Ctrl+C").performClick()
        awaitMain { stdin().lastOrNull() == "\u0003" }
        assertEquals(size, hub.terminalSize(linux))
    }

    @Test
    fun aSessionTheHubEndsShowsWhyInTheTitle() {
        signIn()
        scenario.onActivity { it.setContent { CalleNiaTheme { TerminalScreen("m-nenhuma") {} } } }
        awaitText("Terminal — dispositivo desconhecido")
        compose.onNodeWithText("[error]", substring = true).assertExists()
    }
}
