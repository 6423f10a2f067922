/*
 * Wraps a list of file entries; a payload without a files key decodes to an empty list.
 */
package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FilesResponse(
    val files: List<FileEntry> = emptyList(),
)
