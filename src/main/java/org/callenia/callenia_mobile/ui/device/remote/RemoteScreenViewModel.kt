/*
 * Runs a remote-screen session for one machine. A screen socket feeds encoded frames and
 * connection state into one RemoteScreenUiState flow, and the gesture and key handlers send mouse
 * and keyboard messages back over the same socket. Monitors, clipboard and macros go through the
 * HTTP action API in coroutines, and each failure becomes a toast that stays in state until
 * consumeToast. Stream settings are stored first and then sent together in one config message. The
 * socket opens in init and closes in onCleared.
 */
package org.callenia.callenia_mobile.ui.device.remote

import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.callenia.callenia_mobile.CalleNiaApplication
import org.callenia.callenia_mobile.data.model.MacroAction
import org.callenia.callenia_mobile.data.network.DeviceActionApi
import org.callenia.callenia_mobile.data.ws.ScreenSocket

/**
 * Keys that sendSpecialKey toggles into activeModifiers instead of pressing, so they apply to the
 * next key or text sent.
 */
private val STICKY_MODIFIER_KEYS = setOf("Control", "Alt", "Shift", "Meta")

/**
 * View model da tela remota: a sessão de tela (ScreenSocket), as ações do dispositivo e o estado
 * mostrado. Posições vão ao PC como frações do frame (0..1).
 */
class RemoteScreenViewModel(
    app: CalleNiaApplication,
    private val machineId: String,
) : ViewModel() {
    private val socket = ScreenSocket(app.httpClient, machineId)
    private val actionApi = DeviceActionApi(app.httpClient)

    // Single holder of screen state; every change goes through update with copy, so changes from
    // the collectors and the request coroutines are applied atomically.
    private val _uiState = MutableStateFlow(RemoteScreenUiState())
    val uiState: StateFlow<RemoteScreenUiState> = _uiState.asStateFlow()

    /** While on, a swipe scrolls the remote screen instead of tapping it. */
    var scrollMode by mutableStateOf(false)

    init {
        viewModelScope.launch {
            // Each frame is decoded on Dispatchers.Default, which keeps image work off the main
            // thread that viewModelScope runs on.
            socket.frames.collect { bytes ->
                // A frame that does not decode leaves the last one on screen.
                val bitmap = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                if (bitmap != null) _uiState.update { it.copy(frame = bitmap) }
            }
        }
        viewModelScope.launch {
            socket.state.collect { state -> _uiState.update { it.copy(connection = state) } }
        }
        socket.connect()
        // The monitor list is fetched once, and selectedId from the reply seeds selectedMonitorId,
        // which then goes out in every config message.
        viewModelScope.launch {
            try {
                val reply = actionApi.listMonitors(machineId)
                _uiState.update { it.copy(monitors = reply.monitors, selectedMonitorId = reply.selectedId) }
            } catch (e: Exception) {
                _uiState.update { it.copy(toast = "Falha ao carregar monitores: ${e.message}") }
            }
        }
    }

    // ── Mouse ───────────────────────────────────────────────────────────────

    fun onTap(at: RemoteCoord) = click(at, "left")

    fun onLongPress(at: RemoteCoord) = click(at, "right")

    // A drag is mouse-down here, moves in updateDrag and mouse-up in endDrag, always with the left
    // button; each step moves the cursor first so the press lands under the finger.
    fun beginDrag(at: RemoteCoord) {
        moveCursor(at)
        socket.sendMouseDown(at.xFrac, at.yFrac, "left")
    }

    fun updateDrag(at: RemoteCoord) = moveCursor(at)

    fun endDrag(at: RemoteCoord) {
        moveCursor(at)
        socket.sendMouseUp(at.xFrac, at.yFrac, "left")
    }

    /** The content follows the finger, so a swipe up scrolls down. */
    fun onScroll(start: RemoteCoord, end: RemoteCoord) {
        moveCursor(start)
        // The delta is start minus end in frame fractions, so a swipe from y 0.7 to y 0.3 sends dy
        // 0.4.
        socket.sendScroll(start.xFrac - end.xFrac, start.yFrac - end.yFrac)
    }

    // A click is move, down and up at one point; a long press takes the same path with the right
    // button.
    private fun click(at: RemoteCoord, button: String) {
        moveCursor(at)
        socket.sendMouseDown(at.xFrac, at.yFrac, button)
        socket.sendMouseUp(at.xFrac, at.yFrac, button)
    }

    private fun moveCursor(at: RemoteCoord) {
        socket.sendMouseMove(at.xFrac, at.yFrac)
        _uiState.update { it.copy(cursorXFrac = at.xFrac, cursorYFrac = at.yFrac) }
    }

    // ── Keyboard ────────────────────────────────────────────────────────────

    fun sendText(text: String) = withModifiers { socket.sendTextInput(text) }

    /** A sticky modifier is toggled; any other key is pressed once, inside the held modifiers. */
    fun sendSpecialKey(code: String) {
        // Returning here means a modifier key is never sent on its own, only toggled.
        if (code in STICKY_MODIFIER_KEYS) return toggleModifier(code)
        withModifiers {
            socket.sendKeyDown(code)
            socket.sendKeyUp(code)
        }
    }

    fun toggleModifier(code: String) = _uiState.update {
        it.copy(activeModifiers = if (code in it.activeModifiers) it.activeModifiers - code else it.activeModifiers + code)
    }

    /** Held modifiers go down before the next key and up after it, and are then released. */
    private fun withModifiers(send: () -> Unit) {
        // With Control then Shift held, sending c gives down Control, down Shift, down c, up c, up
        // Shift, up Control; sets built with plus keep insertion order.
        val held = _uiState.value.activeModifiers.toList()
        held.forEach(socket::sendKeyDown)
        send()
        held.asReversed().forEach(socket::sendKeyUp)
        // Clearing makes each modifier one-shot: it covers a single key or text and must be
        // toggled again.
        if (held.isNotEmpty()) _uiState.update { it.copy(activeModifiers = emptySet()) }
    }

    // ── Stream settings ─────────────────────────────────────────────────────

    fun setQuality(quality: Int) {
        _uiState.update { it.copy(quality = quality) }
        sendConfig()
    }

    fun setFps(fps: Int) {
        _uiState.update { it.copy(fps = fps) }
        sendConfig()
    }

    fun selectMonitor(id: Int) {
        _uiState.update { it.copy(selectedMonitorId = id) }
        sendConfig()
    }

    // Reads state after the caller's update, so the message carries the new value plus the two
    // current settings; selectedMonitorId can still be null if the monitor list never loaded.
    private fun sendConfig() = _uiState.value.let { socket.sendConfig(it.quality, it.fps, it.selectedMonitorId) }

    fun setFullscreen(on: Boolean) = _uiState.update { it.copy(fullscreen = on) }

    fun setKeyboardCaptureVisible(visible: Boolean) = _uiState.update { it.copy(showKeyboardCapture = visible) }

    // ── Clipboard and macros ────────────────────────────────────────────────

    fun loadClipboard() {
        viewModelScope.launch {
            // clipboardBusy is set before the request and cleared on both the success and failure
            // paths.
            _uiState.update { it.copy(clipboardBusy = true) }
            try {
                val text = actionApi.getClipboard(machineId)
                _uiState.update { it.copy(clipboardBusy = false, clipboardText = text) }
            } catch (e: Exception) {
                _uiState.update { it.copy(clipboardBusy = false, toast = "Falha ao ler a área de transferência: ${e.message}") }
            }
        }
    }

    fun pushClipboard(text: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(clipboardBusy = true) }
            try {
                actionApi.setClipboard(machineId, text)
                _uiState.update { it.copy(clipboardBusy = false, clipboardText = text, toast = "Área de transferência enviada ao PC") }
            } catch (e: Exception) {
                _uiState.update { it.copy(clipboardBusy = false, toast = "Falha ao enviar a área de transferência: ${e.message}") }
            }
        }
    }

    fun runMacro(action: MacroAction) {
        viewModelScope.launch {
            // try is an expression here, so a single update posts either the success or the
            // failure message.
            val toast = try {
                actionApi.runMacro(machineId, action.wireValue)
                "${action.label} enviado"
            } catch (e: Exception) {
                "Falha ao executar ${action.label}: ${e.message}"
            }
            _uiState.update { it.copy(toast = toast) }
        }
    }

    // Resets toast to null so the same message is not shown again on the next state read.
    fun consumeToast() = _uiState.update { it.copy(toast = null) }

    override fun onCleared() {
        socket.close()
        super.onCleared()
    }
}
