/*
 * Wraps one Device for serialization, so the decoded JSON must hold it under a device key.
 */
package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDetailResponse(
    val device: Device,
)
