/*
 * Holds the monitor list and the selected monitor id, which default to an empty list and null when
 * absent from the serialized input.
 */
package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MonitorsResponse(
    val monitors: List<MonitorInfo> = emptyList(),
    @SerialName("selected_id") val selectedId: Int? = null,
)
