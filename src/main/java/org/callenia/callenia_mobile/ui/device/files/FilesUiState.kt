/*
 * Immutable file-list state; loading starts true and busy starts false, kept as separate flags.
 */
package org.callenia.callenia_mobile.ui.device.files

import org.callenia.callenia_mobile.data.model.FileEntry

data class FilesUiState(
    val files: List<FileEntry> = emptyList(),
    val loading: Boolean = true,
    val busy: Boolean = false,
    val error: String? = null,
)
