package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.Serializable

/**
 * Body of the clipboard endpoint, read and written alike.
 */
@Serializable
data class ClipboardPayload(
    val text: String,
)
