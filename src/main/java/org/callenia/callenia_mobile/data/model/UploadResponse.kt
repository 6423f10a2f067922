/*
 * Same single-flag shape as SimpleSuccessResponse; an absent success field decodes as false.
 */
package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val success: Boolean = false
)
