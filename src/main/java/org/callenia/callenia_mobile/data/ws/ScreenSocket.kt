/*
 * Turns one screen WebSocket into two flows and a set of send methods. Binary frames go into a
 * small drop-oldest shared flow, and lifecycle changes go into a state flow. Only text events
 * typed error or session_closed change state, to Failed or Closed, carrying their message field or
 * else the raw text. Each control method builds a JSON object and sends it through the socket held
 * since connect, so before connect or after close they send nothing.
 */
package org.callenia.callenia_mobile.data.ws

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.callenia.callenia_mobile.data.network.CalleNiaHttpClient

/**
 * WebSocket client for screen streaming: /ws/devices/{id}/screen.
 *
 *   server -> viewer:  binary frames (exposed raw on [frames]) and
 *                      text JSON events (error, session_closed, ...)
 *   viewer -> machine: text JSON   (mouse_move/down/up, scroll, key_down/up,
 *                                   text_input, config)
 *
 * This class:
 *   - establishes the connection,
 *   - passes binary frames on without decoding,
 *   - parses and surfaces text events,
 *   - sends the viewer->machine control messages.
 */
class ScreenSocket(
    private val http: CalleNiaHttpClient,
    private val machineId: String,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * There is no replay, so collectors get only frames emitted after they subscribe. With two
     * spare slots and DROP_OLDEST, a slow collector loses the oldest pending frames and always
     * gets the newest; if frames A, B and C are waiting, A is dropped.
     */
    private val _frames = MutableSharedFlow<ByteArray>(
        extraBufferCapacity = 2,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Raw binary frames from the server. */
    val frames: SharedFlow<ByteArray> = _frames

    private val _state = MutableStateFlow<ScreenSocketState>(ScreenSocketState.Connecting)
    val state: StateFlow<ScreenSocketState> = _state

    /**
     * This is null until connect and again after close; sendJson's safe call turns sends in those
     * periods into no-ops.
     */
    private var webSocket: WebSocket? = null

    /** Opens the screen WebSocket. State transitions are reported via [state]. */
    fun connect() {
        // This reset makes a second connect after Failed or Closed report Connecting again before
        // the new socket opens.
        _state.value = ScreenSocketState.Connecting
        webSocket = http.openWebSocket("/ws/devices/$machineId/screen", object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                _state.value = ScreenSocketState.Connected
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // Frames are passed on raw; empty ones are skipped.
                val data = bytes.toByteArray()
                if (data.isEmpty()) return
                // Under DROP_OLDEST, tryEmit never suspends and always succeeds. A frame emitted
                // while nobody collects is simply lost.
                _frames.tryEmit(data)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not a JSON object, or has no type, yields null here and falls to
                // the ignored branch instead of throwing inside the callback.
                val type = runCatching {
                    json.parseToJsonElement(text).jsonObject["type"]
                        ?.jsonPrimitive?.content
                }.getOrNull()
                when (type) {
                    "error" -> {
                        // For {"type":"error","message":"x"} the state becomes Failed("x");
                        // without a message field, the whole raw text is used.
                        val msg = runCatching {
                            json.parseToJsonElement(text).jsonObject["message"]
                                ?.jsonPrimitive?.content
                        }.getOrNull() ?: text
                        _state.value = ScreenSocketState.Failed(msg)
                    }
                    "session_closed" -> {
                        val msg = runCatching {
                            json.parseToJsonElement(text).jsonObject["message"]
                                ?.jsonPrimitive?.content
                        }.getOrNull() ?: text
                        _state.value = ScreenSocketState.Closed(msg)
                    }
                    else -> { /* other text events are ignored */ }
                }
            }

            // Completing a close that the server began is what brings onClosed.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // This replies with the server's own code and reason.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                _state.value = ScreenSocketState.Closed(reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // This fallback text is used when the throwable carries no message.
                _state.value = ScreenSocketState.Failed(t.message ?: "falha de conexão")
            }
        })
    }

    private fun sendJson(obj: JsonObject) {
        // The Boolean from send is not checked, so a message the socket refuses is dropped without
        // notice.
        webSocket?.send(json.encodeToString(JsonObject.serializer(), obj))
    }

    fun sendMouseMove(x: Float, y: Float) = sendJson(buildJsonObject {
        put("type", "mouse_move"); put("x", x); put("y", y)
    })

    fun sendMouseDown(x: Float, y: Float, button: String) = sendJson(buildJsonObject {
        put("type", "mouse_down"); put("x", x); put("y", y); put("button", button)
    })

    fun sendMouseUp(x: Float, y: Float, button: String) = sendJson(buildJsonObject {
        put("type", "mouse_up"); put("x", x); put("y", y); put("button", button)
    })

    fun sendScroll(dx: Float, dy: Float) = sendJson(buildJsonObject {
        put("type", "scroll"); put("dx", dx); put("dy", dy)
    })

    fun sendKeyDown(key: String) = sendJson(buildJsonObject {
        put("type", "key_down"); put("key", key)
    })

    fun sendKeyUp(key: String) = sendJson(buildJsonObject {
        put("type", "key_up"); put("key", key)
    })

    fun sendTextInput(text: String) = sendJson(buildJsonObject {
        put("type", "text_input"); put("text", text)
    })

    fun sendConfig(quality: Int, fps: Int, monitorId: Int?) = sendJson(buildJsonObject {
        put("type", "config")
        put("quality", quality)
        put("fps", fps)
        // monitor_id is left out when null: sendConfig(70, 15, null) sends only type, quality and
        // fps.
        monitorId?.let { put("monitor_id", it) }
    })

    fun close() {
        // 1000 is the normal-closure code of the WebSocket standard. The Closed state comes later,
        // through onClosed.
        webSocket?.close(1000, "encerrado pelo cliente")
        webSocket = null
    }
}
