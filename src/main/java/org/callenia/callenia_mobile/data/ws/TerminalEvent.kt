package org.callenia.callenia_mobile.data.ws

import kotlinx.serialization.json.JsonObject

// Mensagens de texto que não são envelopes JSON de controle conhecidos
// (erro / sessão encerrada) viram saída do terminal.
sealed interface TerminalEvent {
    data object Opened : TerminalEvent
    data class Output(val text: String) : TerminalEvent
    /**
     * Control keeps the whole parsed object so handlers can read fields besides type.
     */
    data class Control(val type: String, val raw: JsonObject) : TerminalEvent
    data class Closed(val reason: String) : TerminalEvent
    data class Failed(val message: String) : TerminalEvent
}
