/*
 * Four states a screen socket can report; only the failed and closed ones carry text saying why.
 */
package org.callenia.callenia_mobile.data.ws

/** Connection state of a [ScreenSocket]. */
sealed interface ScreenSocketState {
    data object Connecting : ScreenSocketState
    data object Connected : ScreenSocketState
    data class Failed(val message: String) : ScreenSocketState
    data class Closed(val reason: String) : ScreenSocketState
}
