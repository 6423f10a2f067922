package org.callenia.callenia_mobile.ui.devices

import org.callenia.callenia_mobile.data.model.Device

/**
 * loading starts true, so a fresh state already shows progress before the first fetch ends.
 */
data class DeviceListUiState(
    val devices: List<Device> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
