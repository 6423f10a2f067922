/*
 * Serializable response carrying one success flag, which decodes as false when the field is
 * absent.
 */
package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SimpleSuccessResponse(
    val success: Boolean = false
)
