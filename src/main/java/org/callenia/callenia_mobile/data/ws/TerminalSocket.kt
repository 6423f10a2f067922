/*
 * Opens a WebSocket to the device's terminal endpoint and republishes its listener callbacks as
 * TerminalEvent values on one shared flow. Incoming text becomes Control only for error or
 * session_closed envelopes, and Output otherwise. Keystrokes and size changes go back over the
 * same socket as JSON envelopes. Call connect before sendStdin or resize, because until then, and
 * after close, those calls send nothing.
 */
package org.callenia.callenia_mobile.data.ws

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.callenia.callenia_mobile.data.network.CalleNiaHttpClient

// Sem reconexão automática.
class TerminalSocket(
    private val http: CalleNiaHttpClient,
    private val machineId: String,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Null before connect and after close, so sends in those states are silently skipped.
     */
    private var webSocket: WebSocket? = null

    /**
     * Callbacks cannot suspend, so they use tryEmit. With no replay, events emitted before anyone
     * collects are lost. Once 256 events wait on a slow collector, tryEmit returns false and the
     * event is dropped.
     */
    private val _events = MutableSharedFlow<TerminalEvent>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.SUSPEND,
    )
    val events: SharedFlow<TerminalEvent> = _events

    fun connect() {
        webSocket = http.openWebSocket(
            "/ws/devices/$machineId/terminal",
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    _events.tryEmit(TerminalEvent.Opened)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    val control = tryParseControl(text)
                    if (control != null) {
                        _events.tryEmit(control)
                    } else {
                        // Qualquer coisa que não seja um envelope de
                        // controle conhecido é saída crua do PTY.
                        _events.tryEmit(TerminalEvent.Output(text))
                    }
                }

                // Completing a close that the server began is what brings onClosed.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    _events.tryEmit(TerminalEvent.Closed(reason))
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A throwable with no message still yields a readable Failed event.
                    _events.tryEmit(TerminalEvent.Failed(t.message ?: "falha de conexão"))
                }
            }
        )
    }

    // Só `error` e `session_closed` viram Control; qualquer outro texto
    // (inclusive JSON com outro `type`) retorna null.
    private fun tryParseControl(text: String): TerminalEvent.Control? {
        // Non-JSON text throws and yields null. Valid JSON that is an array or a primitive fails
        // the cast and also yields null.
        val obj = try {
            json.parseToJsonElement(text) as? JsonObject
        } catch (_: Exception) {
            return null
        } ?: return null
        // A nested or missing type gives null. For example, {"type":5} has content "5", which
        // matches neither accepted value.
        val type = (obj["type"] as? JsonPrimitive)?.content ?: return null
        return if (type == "error" || type == "session_closed") {
            TerminalEvent.Control(type, obj)
        } else {
            null
        }
    }

    /**
     * For example, typing ls plus Enter sends {"type":"stdin","data":"ls\n"}.
     */
    fun sendStdin(data: String) {
        webSocket?.send(
            json.encodeToString(
                JsonObject.serializer(),
                buildJsonObject {
                    put("type", "stdin")
                    put("data", data)
                },
            )
        )
    }

    /**
     * For example, resize(80, 24) sends {"type":"resize","cols":80,"rows":24}.
     */
    fun resize(cols: Int, rows: Int) {
        webSocket?.send(
            json.encodeToString(
                JsonObject.serializer(),
                buildJsonObject {
                    put("type", "resize")
                    put("cols", cols)
                    put("rows", rows)
                },
            )
        )
    }

    fun close() {
        // Code 1000 is a normal closure, and the listener still emits Closed once the handshake
        // completes.
        webSocket?.close(1000, "encerrado pelo cliente")
        webSocket = null
    }
}
