/*
 * Checks two parts of the remote screen. RemoteCoord turns a touch point into fractions of the
 * frame as drawn inside a letterboxed area. ScreenSocket's state follows the text messages and the
 * close of a WebSocket served by MockWebServer.
 */
package org.callenia.callenia_mobile.remote

import androidx.compose.ui.geometry.Rect
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callenia.callenia_mobile.HostedAppTest
import org.callenia.callenia_mobile.data.ws.ScreenSocket
import org.callenia.callenia_mobile.data.ws.ScreenSocketState
import org.callenia.callenia_mobile.ui.device.remote.RemoteCoord
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteRulesTest : HostedAppTest() {
    @Test
    fun touchesMapOntoTheDrawnFrameNotTheLetterbox() {
        // A wide frame drawn 400x225 in a 400x425 box: bands of 100 above and below.
        val wide = Rect(0f, 100f, 400f, 325f)
        // x: (100 − 0) / 400 = 0.25; y: (156.25 − 100) / 225 = 0.25.
        RemoteCoord(100f, 156.25f, wide).let { assertEquals(0.25f to 0.25f, it.xFrac to it.yFrac) }
        // A touch in the top band, above the frame's top edge at 100, clamps y to 0.
        RemoteCoord(20f, 40f, wide).let { assertEquals(0.05f to 0f, it.xFrac to it.yFrac) }
        // Points past the right edge, or below the bottom at 325, clamp to 1.
        RemoteCoord(400f, 420f, wide).let { assertEquals(1f to 1f, it.xFrac to it.yFrac) }
        // A tall frame with bands left and right.
        RemoteCoord(10f, 150f, Rect(50f, 0f, 250f, 300f)).let { assertEquals(0f to 0.5f, it.xFrac to it.yFrac) }
    }

    @Test
    fun screenSocketTextEventsBecomeStates() {
        val server = MockWebServer()
        var peer: WebSocket? = null
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                peer = webSocket
            }
        }))
        server.start()
        app.sessionStore.setServerBaseUrl(server.url("/").toString().trimEnd('/'))
        val socket = ScreenSocket(app.httpClient, "m")
        socket.connect()
        // Waits until both ends are open: the app's state and the server-side peer captured in
        // onOpen.
        awaitMain { socket.state.value == ScreenSocketState.Connected && peer != null }

        // The cursor message and the non-JSON text leave the state Connected, since the wait below
        // ends only on the error message.
        peer!!.send("""{"type":"cursor","x":1}""")
        peer!!.send("sem json")
        peer!!.send("""{"type":"error","message":"agente caiu"}""")
        awaitMain { socket.state.value != ScreenSocketState.Connected }
        assertEquals(ScreenSocketState.Failed("agente caiu"), socket.state.value)

        peer!!.send("""{"type":"session_closed"}""")
        awaitMain { socket.state.value is ScreenSocketState.Closed }
        // session_closed gives Closed carrying the raw message text.
        assertEquals(ScreenSocketState.Closed("""{"type":"session_closed"}"""), socket.state.value)

        peer!!.close(1000, "fim")
        // A normal close then gives Closed with the close reason.
        awaitMain { socket.state.value == ScreenSocketState.Closed("fim") }
        server.shutdown()
    }
}
