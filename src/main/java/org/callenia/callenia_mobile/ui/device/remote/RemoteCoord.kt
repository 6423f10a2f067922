package org.callenia.callenia_mobile.ui.device.remote

import androidx.compose.ui.geometry.Rect

/**
 * A touch at ([x], [y]) in the video box, taken onto the frame drawn in [imageRect]: [xFrac] and
 * [yFrac] are fractions of the frame's width and height, 0..1 from its top-left corner. A touch in
 * a letterbox band is held at the nearest edge of the frame.
 */
class RemoteCoord(x: Float, y: Float, imageRect: Rect) {
    val xFrac: Float = fraction(x - imageRect.left, imageRect.width)
    val yFrac: Float = fraction(y - imageRect.top, imageRect.height)
}

// Before the frame has a size there is nothing to map onto, so the touch counts as the centre.
private fun fraction(offset: Float, size: Float): Float =
    if (size > 0f) (offset / size).coerceIn(0f, 1f) else 0.5f
