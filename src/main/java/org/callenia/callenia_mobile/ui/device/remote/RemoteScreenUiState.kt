/*
 * Immutable snapshot of the remote-screen view, replaced whole with copy on every change; cursor
 * fractions run from 0 to 1 across the frame.
 */
package org.callenia.callenia_mobile.ui.device.remote

import android.graphics.Bitmap
import org.callenia.callenia_mobile.data.model.MonitorInfo
import org.callenia.callenia_mobile.data.ws.ScreenSocketState

/**
 * Defaults give a centered cursor, quality 60 and 15 fps.
 */
data class RemoteScreenUiState(
    val connection: ScreenSocketState = ScreenSocketState.Connecting,
    val frame: Bitmap? = null,
    val monitors: List<MonitorInfo> = emptyList(),
    val selectedMonitorId: Int? = null,
    val activeModifiers: Set<String> = emptySet(),
    val quality: Int = 60,
    val fps: Int = 15,
    val showKeyboardCapture: Boolean = false,
    val clipboardText: String = "",
    val clipboardBusy: Boolean = false,
    val toast: String? = null,
    val fullscreen: Boolean = false,
    val cursorXFrac: Float = 0.5f,
    val cursorYFrac: Float = 0.5f,
)
