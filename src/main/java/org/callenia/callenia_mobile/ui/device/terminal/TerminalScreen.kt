/*
 * Shows a remote terminal for one machine and wires its controls to a per-machine
 * TerminalViewModel. Output flows from the view model's uiState into a scrolling monospace Text.
 * Input goes back through sendStdin from three places: the text field, the send button and a row
 * of special-key buttons. The visible text area's size is converted into terminal columns and rows
 * and sent through resize whenever that size changes. Scrolling follows each scrollback update so
 * the latest output stays in view.
 */
package org.callenia.callenia_mobile.ui.device.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import org.callenia.callenia_mobile.CalleNiaApplication
import org.callenia.callenia_mobile.data.input.TERMINAL_SPECIAL_KEYS

/**
 * Tela do terminal remoto. A entrada é um OutlinedTextField dedicado; ao enviar, o texto
 * digitado vai seguido de "\n". O scrollback é renderizado num Text mono dentro de uma Column
 * com rolagem vertical, rolando automaticamente para o final a cada mudança do scrollback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TerminalScreen(machineId: String, onBack: () -> Unit) {
    // The cast throws ClassCastException if the application object is not a CalleNiaApplication.
    val application = LocalContext.current.applicationContext as CalleNiaApplication
    // The key includes machineId, so each machine gets its own view model instance within the same
    // owner. The factory runs only when no instance exists yet for that key.
    val viewModel = viewModel<TerminalViewModel>(
        key = "terminal-$machineId",
        factory = viewModelFactory { initializer { TerminalViewModel(application, machineId) } },
    )
    val state by viewModel.uiState.collectAsState()
    // The typed text lives in plain remember state, so a configuration change that recreates the
    // composition clears it.
    var input by remember { mutableStateOf("") }
    val scrollState = rememberScrollState()
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current

    // A newline is always sent, even for empty input, so a blank submit acts like pressing Enter.
    // For "ls" this makes two calls, "ls" and then "\n", and their order matters.
    fun submitInput() {
        if (input.isNotEmpty()) {
            viewModel.sendStdin(input)
        }
        viewModel.sendStdin("\n")
        input = ""
    }

    // Keyed on scrollback, the effect restarts on every change and cancels any scroll animation
    // still running. It then animates to maxValue as measured at that moment.
    LaunchedEffect(state.scrollback) {
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (state.connected) "Terminal"
                        else "Terminal — ${state.closedReason ?: "desconectado"}",
                    )
                },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "Voltar") } },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .imePadding(),
        ) {
            // The placeholder is only displayed while scrollback is empty and is never sent to the
            // remote side.
            Text(
                text = state.scrollback.ifEmpty { "Conectando ao terminal…" },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(8.dp)
                    .onSizeChanged { size ->
                        // Converte o tamanho renderizado em células de terminal para pedir o resize
                        // do PTY. Como o Text usa fontFamily Monospace, a largura de cada caractere é
                        // uniforme; 0.62 aproxima a largura do caractere e 1.3 a altura da linha.
                        val fontPx = with(density) { TERMINAL_FONT_SIZE.toPx() }
                        // onSizeChanged comes after padding, so the size excludes the 8.dp inset.
                        // Example: 13sp at density 2.0 and font scale 1 gives 26px, a character
                        // width of 16.12px and a line height of 33.8px.
                        val charWidthPx = fontPx * 0.62f
                        val lineHeightPx = fontPx * 1.3f

                        // Continuing the example, a width of 1080px gives 66 columns and a height
                        // of 1500px gives 44 rows. The floors of 20 and 5 stop a tiny or zero size
                        // from requesting a degenerate terminal. When the keyboard opens,
                        // imePadding shrinks this area and triggers a new resize.
                        val newCols = (size.width / charWidthPx).toInt().coerceAtLeast(20)
                        val newRows = (size.height / lineHeightPx).toInt().coerceAtLeast(5)

                        viewModel.resize(newCols, newRows)
                    }
                    // Scrolls inside the measured box, so the size is the visible area and not
                    // the whole scrollback.
                    .verticalScroll(scrollState),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = TERMINAL_FONT_SIZE,
                fontFamily = FontFamily.Monospace,
            )

            // Teclas especiais do terminal; as sequências ficam centralizadas em
            // KeyMapping.kt (TERMINAL_SPECIAL_KEYS).
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
            ) {
                // Each button sends its sequence as is, with no newline added, and leaves the text
                // field untouched.
                items(TERMINAL_SPECIAL_KEYS) { key ->
                    OutlinedButton(
                        onClick = { viewModel.sendStdin(key.sequence) },
                        modifier = Modifier.padding(horizontal = 2.dp),
                    ) { Text(key.label) }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
            ) {
                // The keyboard's Send action runs submitInput inside a launched coroutine, while
                // the icon button calls it directly. Both paths send the same data and clear the
                // field.
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("$ comando") },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = {
                            coroutineScope.launch { submitInput() }
                        },
                    ),
                )
                IconButton(onClick = { submitInput() }) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar")
                }
            }
        }
    }
}

/**
 * The same size sets the rendered font and drives the column and row calculation, so the two stay
 * consistent when it is changed.
 */
private val TERMINAL_FONT_SIZE = 13.sp
