/*
 * Drives the Windows machine's remote screen through the UI and checks what the hub receives. A
 * tap on the frame becomes move, down and up near the centre, and Ctrl with Enter gives nested key
 * events. Clipboard text is sent and shown again on reopening, and an Alt+Tab macro from the
 * overflow menu reaches the hub.
 */
package org.callenia.callenia_mobile.remote

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.float
import kotlinx.serialization.json.jsonPrimitive
import org.callenia.callenia_mobile.HostedAppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// A tablet-wide screen, so that the whole special-keys row is laid out.
@Config(qualifiers = "w1600dp-h900dp")
@RunWith(RobolectricTestRunner::class)
class RemoteScreenFlowTest : HostedAppTest() {
    private val win = "m-win-01"

    /**
     * Messages the hub got on this machine's screen socket whose type is one of those given, kept
     * in the hub's order.
     */
    private fun sent(vararg types: String) =
        hub.screenMessages(win).filter { it["type"]!!.jsonPrimitive.content in types }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun awaitToast(text: String) = awaitMain { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun framesShowAndInputReachesTheMachine() {
        signIn()
        click("Recepção")
        awaitText("Tela remota")
        click("Tela remota")
        // assertExists throws until the frame node is present, so runCatching turns it into a
        // condition that can be polled.
        awaitMain { runCatching { compose.onNodeWithContentDescription("Tela remota").assertExists() }.isSuccess }

        compose.onNodeWithContentDescription("Tela remota").performClick()
        awaitMain { sent("mouse_up").isNotEmpty() }
        val mouse = sent("mouse_move", "mouse_down", "mouse_up")
        assertEquals(listOf("mouse_move", "mouse_down", "mouse_up"), mouse.map { it["type"]!!.jsonPrimitive.content })
        mouse.forEach {
            // A tap in the middle of the frame maps to 0.5 on each axis, within 0.05.
            assertEquals(0.5f, it["x"]!!.jsonPrimitive.float, 0.05f)
            assertEquals(0.5f, it["y"]!!.jsonPrimitive.float, 0.05f)
        }

        // Ctrl acts as a held modifier: Enter is pressed and released inside it and then Control
        // is released, so there are two key_up messages.
        click("Ctrl")
        click("Enter")
        awaitMain { sent("key_up").size == 2 }
        assertEquals(
            listOf("key_down Control", "key_down Enter", "key_up Enter", "key_up Control"),
            sent("key_down", "key_up").map { "${it["type"]!!.jsonPrimitive.content} ${it["key"]!!.jsonPrimitive.content}" },
        )

        compose.onNodeWithContentDescription("Área de transferência").performClick()
        awaitText("Área de transferência do PC")
        compose.onNode(hasSetTextAction()).performTextInput("olá PC")
        click("Enviar para o PC")
        awaitToast("Área de transferência enviada ao PC")
        assertEquals("olá PC", hub.clipboard(win))
        // Reopening the dialog shows the text just sent.
        compose.onNodeWithContentDescription("Área de transferência").performClick()
        awaitText("olá PC")
        click("Fechar")

        compose.onNodeWithContentDescription("Mais ações").performClick()
        click("Alt+Tab")
        awaitToast("Alt+Tab enviado")
        assertEquals(listOf("alt_tab"), hub.macros(win))
    }
}
