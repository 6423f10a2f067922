/*
 * Lists the remote device's files and lets the user refresh, upload, download or delete them
 * through a FilesViewModel tied to one machine. An upload goes straight from the system document
 * picker to vm.upload. A download takes two steps: the row's button stores the file name in
 * pendingDownload and opens a create-document picker, and vm.download runs only when that picker
 * returns a target Uri. A delete calls vm.delete at once, with no confirmation step.
 */
package org.callenia.callenia_mobile.ui.device.files

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import org.callenia.callenia_mobile.CalleNiaApplication

/** Arquivos do dispositivo remoto: listar, enviar, baixar e apagar. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilesScreen(machineId: String, onBack: () -> Unit) {
    // The cast requires the manifest to name CalleNiaApplication as the application class; any
    // other Application type throws ClassCastException here.
    val app = LocalContext.current.applicationContext as CalleNiaApplication
    // Keyed by machine, like the other device screens.
    val vm = viewModel<FilesViewModel>(
        key = "files-$machineId",
        factory = viewModelFactory { initializer { FilesViewModel(app, machineId) } },
    )
    val state by vm.uiState.collectAsState()
    // The file whose download waits for the user to choose where to save it.
    var pendingDownload by rememberSaveable { mutableStateOf<String?>(null) }
    // OpenDocument returns null when the user cancels, and then nothing is uploaded.
    val pickUpload = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(vm::upload)
    }
    // CreateDocument takes the suggested file name as its launch argument and returns the Uri the
    // user chose; the MIME type is fixed, so every download is saved as generic binary data.
    val pickDownloadTarget = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream"),
    ) { uri ->
        val name = pendingDownload
        // Both values must be present: a cancelled picker gives a null uri, and pendingDownload is
        // null if no row set it.
        if (uri != null && name != null) vm.download(name, uri)
        // Cleared after every result, cancel included, so an old name can never pair with a later
        // picker result.
        pendingDownload = null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Arquivos") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                    }
                },
                actions = {
                    IconButton(onClick = vm::refresh) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Atualizar")
                    }
                    IconButton(onClick = { pickUpload.launch(arrayOf("*/*")) }) {
                        Icon(Icons.Filled.UploadFile, contentDescription = "Enviar arquivo")
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // One bar covers both the list load and file operations; loading and busy are separate
            // flags in the state.
            if (state.loading || state.busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // The error appears above the list instead of replacing it, so the files already
            // loaded stay visible.
            state.error?.let {
                Text(it, Modifier.padding(16.dp), color = MaterialTheme.colorScheme.error)
            }
            LazyColumn(Modifier.fillMaxSize()) {
                // LazyColumn needs unique keys, so this relies on file names being unique within
                // one listing.
                items(state.files, key = { it.name }) { file ->
                    ListItem(
                        headlineContent = { Text(file.name) },
                        supportingContent = { Text("${file.bytes} bytes") },
                        trailingContent = {
                            Row {
                                // The name is stored before the launch because the picker's result
                                // arrives in a separate callback that can see only
                                // pendingDownload. rememberSaveable keeps it if the activity is
                                // recreated while the picker is open, and the same name is the
                                // picker's suggested file name.
                                IconButton(onClick = {
                                    pendingDownload = file.name
                                    pickDownloadTarget.launch(file.name)
                                }) {
                                    Icon(Icons.Filled.Download, contentDescription = "Baixar")
                                }
                                // Deletes right away with the row's name; whatever the view model
                                // does next decides how the list changes.
                                IconButton(onClick = { vm.delete(file.name) }) {
                                    Icon(Icons.Filled.Delete, contentDescription = "Apagar")
                                }
                            }
                        },
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}
