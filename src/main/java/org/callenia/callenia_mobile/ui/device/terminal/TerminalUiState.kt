/*
 * Terminal view state: accumulated output, connection flag and last close reason.
 */
package org.callenia.callenia_mobile.ui.device.terminal

data class TerminalUiState(
    val scrollback: String = "",
    val connected: Boolean = false,
    val closedReason: String? = null,
)
