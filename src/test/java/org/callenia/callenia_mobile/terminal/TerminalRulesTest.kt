/*
 * Tests how TerminalSocket classifies messages and where TerminalViewModel cuts off its
 * scrollback. The socket test collects events from a MockWebServer WebSocket that sends a fixed
 * list of lines on open. The scrollback test sends 300,000 characters of stdin through the view
 * model against the hub.
 */
package org.callenia.callenia_mobile.terminal

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callenia.callenia_mobile.HostedAppTest
import org.callenia.callenia_mobile.data.network.AuthApi
import org.callenia.callenia_mobile.data.ws.TerminalEvent
import org.callenia.callenia_mobile.data.ws.TerminalSocket
import org.callenia.callenia_mobile.ui.device.terminal.TerminalViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TerminalRulesTest : HostedAppTest() {
    @Test
    fun onlyErrorAndSessionClosedAreControl() {
        // Only objects whose type is the string error or session_closed count as control. An
        // output type, a non-string type, a bare number, an array and plain text all stay output.
        val lines = listOf("""{"type":"error","message":"x"}""", """{"type":"session_closed"}""",
            """{"type":"output"}""", """{"type":{"a":1}}""", "42", "[1]", "olá")
        val server = MockWebServer()
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = lines.forEach { webSocket.send(it) }
        }))
        server.start()
        app.sessionStore.setServerBaseUrl(server.url("/").toString().trimEnd('/'))
        val events = CopyOnWriteArrayList<TerminalEvent>()
        val socket = TerminalSocket(app.httpClient, "m")
        val scope = CoroutineScope(Dispatchers.Default)
        // UNDISPATCHED starts the collector before connect is called, so no early event is missed.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { socket.events.collect { events += it } }
        socket.connect()
        // One event per line, plus the Opened event that comes first.
        awaitMain { events.size == lines.size + 1 }

        assertEquals(TerminalEvent.Opened, events[0])
        assertEquals(listOf("error", "session_closed"), events.drop(1).take(2).map { (it as TerminalEvent.Control).type })
        // Output events carry the raw line unchanged.
        assertEquals(lines.drop(2).map { TerminalEvent.Output(it) }, events.drop(3))
        scope.cancel()
    }

    @Test
    fun scrollbackKeepsTheNewest200000Chars() {
        runBlocking { AuthApi(app.httpClient, app.sessionStore).login("ana", "senha123", null) }
        val vm = TerminalViewModel(app, "m-linux-01")
        awaitMain { vm.uiState.value.connected }
        vm.sendStdin("a".repeat(150_000))
        vm.sendStdin("b".repeat(150_000))
        awaitMain { vm.uiState.value.scrollback.endsWith("b".repeat(150_000)) }
        // 300,000 characters go in and the newest 200,000 are kept, so 100,000 a's are cut and
        // 50,000 remain before the b's.
        assertEquals("a".repeat(50_000) + "b".repeat(150_000), vm.uiState.value.scrollback)
    }
}
