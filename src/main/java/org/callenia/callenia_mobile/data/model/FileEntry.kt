/*
 * Describes one file by name and byte size; if the size is missing when decoding, it becomes zero.
 */
package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FileEntry(
    val name: String,
    val bytes: Long = 0L,
)
