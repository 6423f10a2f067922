/*
 * Renders the detail page for one machine and routes the user to its remote screen, terminal or
 * file tools. A view model scoped to the machine id exposes a UI state flow. The screen collects
 * that flow and recomposes on each emission. The top bar shows the device's display name once it
 * is known. The body shows a spinner, an error or the capability cards, depending on which state
 * fields are set. Each card passes the same machine id back through its navigation callback, so
 * navigating is left to the caller.
 */
package org.callenia.callenia_mobile.ui.device

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import org.callenia.callenia_mobile.CalleNiaApplication

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailScreen(
    machineId: String,
    onBack: () -> Unit,
    onOpenScreen: (String) -> Unit,
    onOpenTerminal: (String) -> Unit,
    onOpenFiles: (String) -> Unit,
) {
    // This cast throws if the application class is not CalleNiaApplication.
    val app = LocalContext.current.applicationContext as CalleNiaApplication
    // The key embeds machineId, so each machine gets its own view model in the owner's store.
    // Without it, opening a second machine from the same owner would reuse the first one's
    // instance and its data. The initializer runs only when no instance exists yet for that key.
    val vm: DeviceDetailViewModel = viewModel(
        key = "detail-$machineId",
        initializer = { DeviceDetailViewModel(app, machineId) },
    )
    val state by vm.uiState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(state.device?.displayName ?: machineId) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // "Voltar" is the accessibility label read for the back arrow.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                    }
                },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Copying capabilities into a local val lets the null check in the when branch carry
            // over to caps.screen, caps.terminal and caps.files.
            val caps = state.capabilities
            // The first matching branch wins. For example, loading=true with device=null shows the
            // spinner even if error is also set. If a device is present but capabilities are null,
            // the Box stays empty.
            when {
                // Only block the screen while nothing has been loaded yet
                state.loading && state.device == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // An error is shown only while no device has been loaded, so a later error leaves
                // already-loaded content on screen. The elvis fallback only satisfies the String
                // type after the null check.
                state.error != null && state.device == null -> Text(
                    state.error ?: "",
                    Modifier.align(Alignment.Center).padding(24.dp),
                    color = MaterialTheme.colorScheme.error,
                )
                caps != null -> {
                    Column(
                        Modifier.fillMaxSize().padding(16.dp),
                    ) {
                        // A null os shows "desconhecido". An online value that is null or false
                        // shows "offline".
                        Text(
                            "SO: ${state.device?.os ?: "desconhecido"} · ${if (state.device?.online == true) "online" else "offline"}",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(bottom = 16.dp),
                        )
                        // Each card is shown only when its flag is true; if all three flags are
                        // false, just the status line appears.
                        if (caps.screen) {
                            CapabilityCard(
                                icon = Icons.Default.Monitor,
                                title = "Tela remota",
                                subtitle = "Ver e controlar a tela, mouse e teclado",
                                onClick = { onOpenScreen(machineId) },
                            )
                        }
                        if (caps.terminal) {
                            CapabilityCard(
                                icon = Icons.Default.Terminal,
                                title = "Terminal",
                                subtitle = "Sessão de shell remota via PTY",
                                onClick = { onOpenTerminal(machineId) },
                            )
                        }
                        if (caps.files) {
                            CapabilityCard(
                                icon = Icons.Default.Folder,
                                title = "Arquivos",
                                subtitle = "Enviar, baixar e apagar arquivos",
                                onClick = { onOpenFiles(machineId) },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun CapabilityCard(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // Because padding comes before clickable, the 6dp vertical gap around the card does not
    // respond to taps.
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable(onClick = onClick)) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.padding(end = 16.dp))
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
