/*
 * Serializable body holding a single macro action string.
 */
package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MacroRequest(
    val action: String,
)
