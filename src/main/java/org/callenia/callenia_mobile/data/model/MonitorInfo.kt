/*
 * Serializable record of one monitor with its id, position, size and primary flag; only id is
 * required, and the other fields fall back to defaults when absent.
 */
package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MonitorInfo(
    val id: Int,
    val name: String? = null,
    val left: Int = 0,
    val top: Int = 0,
    val width: Int = 0,
    val height: Int = 0,
    @SerialName("is_primary") val isPrimary: Boolean = false,
    val label: String? = null,
)
