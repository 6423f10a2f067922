/*
 * Shows the devices that DeviceListViewModel fetched and passes a tapped row's machineId to
 * onOpenDevice; logout is left to the caller through onLogout. The body picks one of four views in
 * order: a spinner, an error with a retry button, an empty message, or the list. The spinner and
 * the error appear only while no devices are loaded, so a refresh that is running or has failed
 * leaves the current list on screen. Both the toolbar refresh and the retry button call the same
 * vm.refresh.
 */
package org.callenia.callenia_mobile.ui.devices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.callenia.callenia_mobile.CalleNiaApplication

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceListScreen(
    onOpenDevice: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // The cast requires CalleNiaApplication to be the app's Application class; the view model
    // needs its httpClient.
    val app = LocalContext.current.applicationContext as CalleNiaApplication
    // No key is given, so recompositions get the same instance back and its init fetch runs once,
    // not on every redraw.
    val vm: DeviceListViewModel = viewModel(initializer = { DeviceListViewModel(app) })
    val state by vm.uiState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Dispositivos") },
                actions = {
                    IconButton(onClick = vm::refresh) {
                        Icon(Icons.Default.Refresh, contentDescription = "Atualizar")
                    }
                    IconButton(onClick = onLogout) {
                        Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sair")
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // As on the detail screen, loading and error take over only while nothing is loaded.
            when {
                // The order matters: with loading true and no devices the spinner wins, so a first
                // load that is still running never shows the empty text.
                state.loading && state.devices.isEmpty() -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                state.error != null && state.devices.isEmpty() -> Column(
                    Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The ?: "" only satisfies the type; this branch is reached only when error is
                    // non-null.
                    Text(state.error ?: "", color = MaterialTheme.colorScheme.error)
                    Button(onClick = vm::refresh, Modifier.padding(top = 12.dp)) { Text("Tentar de novo") }
                }
                // Reached only when loading has finished with no error and no devices.
                state.devices.isEmpty() -> Text("Nenhum dispositivo", Modifier.align(Alignment.Center))
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // machineId is both the row key and the value handed to onOpenDevice, so it
                    // must be unique; a null os is shown as desconhecido.
                    items(state.devices, key = { it.machineId }) { device ->
                        ListItem(
                            headlineContent = { Text(device.displayName) },
                            supportingContent = {
                                Text("SO: ${device.os ?: "desconhecido"} · ${if (device.online) "online" else "offline"}")
                            },
                            modifier = Modifier.clickable { onOpenDevice(device.machineId) },
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
