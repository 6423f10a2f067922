/*
 * Immutable snapshot of the device detail screen: the fetched device, its derived capabilities, a
 * loading flag and error text.
 */
package org.callenia.callenia_mobile.ui.device

import org.callenia.callenia_mobile.data.model.Device
import org.callenia.callenia_mobile.data.model.DeviceCapabilities

data class DeviceDetailUiState(
    val device: Device? = null,
    val capabilities: DeviceCapabilities? = null,
    val loading: Boolean = true,
    val error: String? = null,
)
