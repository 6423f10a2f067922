/*
 * Keeps the file listing of the remote machine identified by machineId and exposes it as a
 * StateFlow of FilesUiState. Uploads, downloads and deletes all go through DeviceActionApi. Each
 * method launches a coroutine in viewModelScope: it sets loading or busy and clears error, then
 * resets the flag or stores a prefixed message on failure. Upload and delete call refresh after
 * success so the listing shows the change. File content is held whole in memory and moved through
 * the app's ContentResolver.
 */
package org.callenia.callenia_mobile.ui.device.files

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callenia.callenia_mobile.CalleNiaApplication
import org.callenia.callenia_mobile.data.network.DeviceActionApi

/**
 * View model dos arquivos do dispositivo remoto.
 * O conteúdo é manipulado como ByteArray
 * em memória (sem arquivo temporário) e os uris do armazenamento do aparelho são lidos/gravados
 * diretamente.
 */
class FilesViewModel(
    private val app: CalleNiaApplication,
    private val machineId: String,
) : ViewModel() {
    /**
     * Every call on this client passes machineId to target the remote machine.
     */
    private val actionApi = DeviceActionApi(app.httpClient)
    private val resolver: ContentResolver = app.contentResolver

    private val _uiState = MutableStateFlow(FilesUiState())
    val uiState: StateFlow<FilesUiState> = _uiState.asStateFlow()

    /**
     * Loads the listing as soon as the view model is created.
     */
    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clearing error here keeps a message from an earlier failure from lingering.
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                val listing = actionApi.listFiles(machineId)
                // Only files and loading change here, so a busy flag set by another action stays
                // as it is.
                _uiState.update { it.copy(files = listing.files, loading = false) }
            } catch (exc: Exception) {
                _uiState.update {
                    it.copy(
                        loading = false,
                        error = "Falha ao listar arquivos: ${exc.message}",
                    )
                }
            }
        }
    }

    /** Envia o uri selecionado para o aparelho remoto. */
    fun upload(uri: Uri) {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            try {
                // Tries the provider's display name first, then the last path segment, then the
                // literal "arquivo".
                val name = queryDisplayName(uri) ?: uri.lastPathSegment ?: "arquivo"
                // A null stream from the resolver becomes an exception, so it follows the same
                // catch path as network errors.
                val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: error("não foi possível ler o arquivo selecionado")
                val mime = resolver.getType(uri) ?: "application/octet-stream"
                val ok = actionApi.uploadFile(machineId, name, bytes, mime)
                // A false return is turned into an exception so the user sees a message like any
                // other failure.
                if (!ok) error("o dispositivo remoto recusou o upload")
                _uiState.update { it.copy(busy = false) }
                // refresh launches its own coroutine and drives loading, while busy has already
                // been reset.
                refresh()
            } catch (exc: Exception) {
                _uiState.update { it.copy(busy = false, error = "Falha ao enviar: ${exc.message}") }
            }
        }
    }

    /** Grava o arquivo remoto no uri escolhido pelo usuário (SAF). */
    fun download(fileName: String, targetUri: Uri) {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            try {
                val bytes = actionApi.downloadFile(machineId, fileName)
                // Writes the whole downloaded array at once; a null output stream is reported as
                // an error.
                resolver.openOutputStream(targetUri)?.use { it.write(bytes) }
                    ?: error("não foi possível gravar o arquivo escolhido")
                _uiState.update { it.copy(busy = false) }
            } catch (exc: Exception) {
                _uiState.update { it.copy(busy = false, error = "Falha ao baixar: ${exc.message}") }
            }
        }
    }

    fun delete(fileName: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null) }
            try {
                actionApi.deleteFile(machineId, fileName)
                _uiState.update { it.copy(busy = false) }
                refresh()
            } catch (exc: Exception) {
                _uiState.update { it.copy(busy = false, error = "Falha ao apagar: ${exc.message}") }
            }
        }
    }

    /** Nome de exibição do uri escolhido pelo usuário. */
    private fun queryDisplayName(uri: Uri): String? {
        // Only DISPLAY_NAME is requested, so column 0 holds it; a null or empty cursor yields
        // null, and use closes the cursor.
        val cursor = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        cursor?.use {
            if (it.moveToFirst()) return it.getString(0)
        }
        return null
    }
}
