/*
 * Bridges one terminal socket to a TerminalUiState flow. Init connects and collects socket events,
 * turning output and control messages into appended scrollback, and open, close or failure events
 * into the connected flag and closedReason. Input and resize calls pass straight to the socket,
 * which is closed in onCleared.
 */
package org.callenia.callenia_mobile.ui.device.terminal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callenia.callenia_mobile.CalleNiaApplication
import org.callenia.callenia_mobile.data.ws.TerminalEvent
import org.callenia.callenia_mobile.data.ws.TerminalSocket

/**
 * Scrollback cap in characters; older text is dropped from the front.
 */
private const val MAX_SCROLLBACK_CHARS = 200_000

class TerminalViewModel(
    app: CalleNiaApplication,
    private val machineId: String,
) : ViewModel() {
    private val socket = TerminalSocket(app.httpClient, machineId)

    private val _uiState = MutableStateFlow(TerminalUiState())
    val uiState: StateFlow<TerminalUiState> = _uiState.asStateFlow()

    init {
        socket.connect()
        viewModelScope.launch {
            // Control messages appear inline in the scrollback as a bracketed line between
            // newlines, like [type] raw.
            socket.events.collect { event ->
                when (event) {
                    is TerminalEvent.Opened -> _uiState.update { it.copy(connected = true) }
                    is TerminalEvent.Output -> appendOutput(event.text)
                    is TerminalEvent.Control -> appendOutput("\n[${event.type}] ${event.raw}\n")
                    is TerminalEvent.Closed -> _uiState.update {
                        it.copy(connected = false, closedReason = event.reason)
                    }

                    is TerminalEvent.Failed -> _uiState.update {
                        it.copy(connected = false, closedReason = event.message)
                    }
                }
            }
        }
    }

    private fun appendOutput(text: String) {
        _uiState.update { state ->
            var next = state.scrollback + text
            if (next.length > MAX_SCROLLBACK_CHARS) {
                next = next.takeLast(MAX_SCROLLBACK_CHARS)
            }
            state.copy(scrollback = next)
        }
    }

    fun sendStdin(data: String) = socket.sendStdin(data)

    fun resize(cols: Int, rows: Int) = socket.resize(cols, rows)

    override fun onCleared() {
        socket.close()
        super.onCleared()
    }
}
