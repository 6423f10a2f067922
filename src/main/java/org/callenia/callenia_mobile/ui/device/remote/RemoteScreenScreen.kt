/*
 * Shows a live view of one machine's screen and turns the user's touches, typing and controls into
 * calls on a RemoteScreenViewModel chosen by machineId. Data moves one way. The view model's
 * uiState is collected, each sub-composable reads that snapshot, and each one answers with
 * view-model calls. Touches and the cursor both go through the rectangle where the frame is
 * actually drawn, which contentFitRect computes, so ScreenCanvas and RemoteCursor use the same
 * letterboxed area. Two layouts share these pieces: a fullscreen box that also hides the system
 * bars, and a scaffold with a toolbar, monitor chips, special keys and quality sliders.
 */
package org.callenia.callenia_mobile.ui.device.remote

import android.app.Activity
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlin.math.max
import org.callenia.callenia_mobile.CalleNiaApplication
import org.callenia.callenia_mobile.data.input.KeyEventType
import org.callenia.callenia_mobile.data.input.REMOTE_SCREEN_SPECIAL_KEYS
import org.callenia.callenia_mobile.data.model.MacroAction
import org.callenia.callenia_mobile.data.ws.ScreenSocketState

/**
 * Minimum press time in milliseconds for a touch to count as a hold. ScreenCanvas uses it both to
 * start a drag and to report a long press.
 */
private const val DRAG_HOLD_MS = 450L
/**
 * Largest distance, in raw pixels rather than dp, that the finger may move from its down point and
 * still count as holding still. For example, a 450 ms press that wandered 20 px is not a hold.
 */
private const val MOVE_THRESHOLD_PX = 12f

/** Tela de acesso remoto à tela. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteScreenScreen(machineId: String, onBack: () -> Unit) {
    // The application is cast to CalleNiaApplication so the factory can pass it to the view model.
    // Because the key includes machineId, each machine gets its own view model in this owner, and
    // the initializer runs only when no instance for that key exists yet.
    val app = LocalContext.current.applicationContext as CalleNiaApplication
    val vm: RemoteScreenViewModel = viewModel(
        key = "screen-$machineId",
        factory = viewModelFactory { initializer { RemoteScreenViewModel(app, machineId) } },
    )
    // Every branch below reads this one snapshot, so each emission from the view model recomposes
    // the screen.
    val state by vm.uiState.collectAsState()
    var menuOpen by remember { mutableStateOf(false) }
    // Valor do BasicTextField de captura de teclado: só a diferença para o
    // valor anterior é enviada, e o campo é zerado a cada mudança.
    var keyboardShadow by remember { mutableStateOf(TextFieldValue("")) }
    // The clipboard toolbar button sets this after asking the view model to load the PC clipboard,
    // and the dialog's dismiss clears it.
    var showClipboard by remember { mutableStateOf(false) }

    // Back is intercepted only in fullscreen, where it leaves fullscreen instead of the screen.
    // Otherwise back goes to its normal handling.
    BackHandler(enabled = state.fullscreen) { vm.setFullscreen(false) }
    HideSystemBarsWhileFullscreen(state.fullscreen)

    // Held as a lambda so both layouts can place the same capture field inside their own
    // container.
    val keyboardCapture: @Composable () -> Unit = {
        if (state.showKeyboardCapture) {
            // Because the field is reset to empty after each change, the delta is normally the
            // whole new text. A commit of "ab" gives value "ab", sends "ab" and clears the field.
            // An edit that leaves no new text, such as a deletion on the empty field, sends
            // nothing.
            val focusRequester = remember { FocusRequester() }
            // Campo de 1dp que captura a digitação via IME; o foco é pedido
            // ao abrir via LaunchedEffect.
            BasicTextField(
                value = keyboardShadow,
                onValueChange = { value ->
                    val delta = value.text.removePrefix(keyboardShadow.text)
                    if (delta.isNotEmpty()) vm.sendText(delta)
                    keyboardShadow = TextFieldValue("")
                },
                modifier = Modifier.size(1.dp).focusRequester(focusRequester),
            )
            // Keyed on Unit, this runs each time the field enters composition, so turning capture
            // off and on requests focus again.
            LaunchedEffect(Unit) { focusRequester.requestFocus() }
        }
    }

    // Fullscreen drops the scaffold. The video fills the box, and a translucent row in the
    // top-right corner keeps only the keyboard and exit buttons.
    if (state.fullscreen) {
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant)) {
            VideoBox(state, vm, Modifier.fillMaxSize())
            Row(
                Modifier.align(Alignment.TopEnd).padding(8.dp)
                    .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.72f)),
            ) {
                // Toggles using the value in this snapshot, so the field appears or disappears on
                // the next uiState emission.
                IconButton(onClick = { vm.setKeyboardCaptureVisible(!state.showKeyboardCapture) }) {
                    Icon(Icons.Default.Keyboard, contentDescription = "Teclado")
                }
                IconButton(onClick = { vm.setFullscreen(false) }) {
                    Icon(Icons.Default.FullscreenExit, contentDescription = "Sair da tela cheia")
                }
            }
            // Overlaid at the top-left only while not connected. The windowed layout calls
            // ConnectionBanner unconditionally and relies on it drawing nothing when connected.
            if (state.connection !is ScreenSocketState.Connected) {
                ConnectionBanner(state.connection, Modifier.align(Alignment.TopStart))
            }
            // Composed last in the box, so the 1dp capture field sits above the video.
            keyboardCapture()
        }
    } else {
        // Windowed layout. Toolbar actions drive fullscreen, keyboard capture, the clipboard and
        // macros. The body stacks the banner, monitor chips, video, key bar and sliders.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Tela remota") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                        }
                    },
                    actions = {
                        IconButton(onClick = { vm.setFullscreen(true) }) {
                            Icon(Icons.Default.Fullscreen, contentDescription = "Tela cheia")
                        }
                        IconButton(onClick = {
                            vm.setKeyboardCaptureVisible(!state.showKeyboardCapture)
                        }) {
                            Icon(Icons.Default.Keyboard, contentDescription = "Teclado")
                        }
                        IconButton(onClick = {
                            vm.loadClipboard()
                            showClipboard = true
                        }) {
                            Icon(Icons.Default.ContentPaste, contentDescription = "Área de transferência")
                        }
                        Box {
                            IconButton(onClick = { menuOpen = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "Mais ações")
                            }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                // Adds one menu item per MacroAction entry, in declaration order.
                                // Choosing an item runs that macro and closes the menu.
                                MacroAction.entries.forEach { action ->
                                    DropdownMenuItem(
                                        text = { Text(action.label) },
                                        onClick = {
                                            vm.runMacro(action)
                                            menuOpen = false
                                        },
                                    )
                                }
                            }
                        }
                    },
                )
            },
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
                ConnectionBanner(state.connection)
                // Chips appear only when there is more than one monitor to choose from.
                if (state.monitors.size > 1) {
                    MonitorSelector(state, vm::selectMonitor)
                }
                // weight(1f) gives the video all the height left after the other rows. When
                // imePadding shrinks the column for the keyboard, the video shrinks and the
                // controls keep their size.
                VideoBox(state, vm, Modifier.weight(1f).fillMaxWidth())
                SpecialKeysBar(state.activeModifiers, vm)
                QualityControls(state, vm)
            }
            keyboardCapture()
            // The dialog stays open until confirm or dismiss clears showClipboard.
            if (showClipboard) {
                ClipboardDialog(
                    state = state,
                    onDismiss = { showClipboard = false },
                    onSet = vm::pushClipboard,
                )
            }
            // Toasts are shown only from the windowed layout. The effect is keyed on the message,
            // so each new message is shown once. consumeToast then clears it from state, so
            // recomposition does not show it again.
            state.toast?.let { toast ->
                LaunchedEffect(toast) { Toast.makeText(app, toast, Toast.LENGTH_SHORT).show(); vm.consumeToast() }
            }
        }
    }
}

/** Esconde barras do sistema enquanto em fullscreen. */
@Composable
private fun HideSystemBarsWhileFullscreen(fullscreen: Boolean) {
    // The view supplies both the window, through its context, and the insets controller.
    val view = LocalView.current
    // Keyed on fullscreen. On each toggle the old effect's onDispose runs first and shows the
    // bars, then the new body applies the new mode.
    DisposableEffect(fullscreen) {
        // If the view's context is not an Activity, the as? cast gives null and the bars are left
        // as they are.
        val window = (view.context as? Activity)?.window
        if (window != null) {
            val controller = WindowInsetsControllerCompat(window, view)
            if (fullscreen) {
                // While hidden, the bars can still be revealed briefly by a swipe.
                controller.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }
        // Runs both on a toggle and when this composable leaves composition. Leaving the screen
        // while in fullscreen therefore brings the bars back.
        onDispose {
            val disposedWindow = (view.context as? Activity)?.window
            if (disposedWindow != null) {
                WindowInsetsControllerCompat(disposedWindow, view).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}

/**
 * Shows a spinner until the first frame arrives. After that it stacks the frame image and the
 * cursor over one shared fit rectangle.
 */
@Composable
private fun VideoBox(state: RemoteScreenUiState, vm: RemoteScreenViewModel, modifier: Modifier = Modifier) {
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant)) {
        val frame = state.frame
        if (frame == null) {
            CircularProgressIndicator(Modifier.align(Alignment.Center))
        } else {
            // Retângulo real onde o frame é desenhado (ContentScale.Fit) dentro
            // do Box — necessário para mapear toques/cursor de volta às
            // coordenadas do frame sem se confundir com as faixas de letterbox.
            var boxSize by remember { mutableStateOf(IntSize.Zero) }
            // Recomputed only when the frame or box size changes. Before the first onSizeChanged
            // the box is 0x0, so the rectangle is (0,0,0,0).
            val imageRect = remember(frame.width, frame.height, boxSize) {
                contentFitRect(frame.width, frame.height, boxSize.width, boxSize.height)
            }
            // ScreenCanvas reports the box size back, which feeds contentFitRect above.
            ScreenCanvas(frame, vm, imageRect, onBoxSizeChanged = { boxSize = it })
            // The cursor position comes from state as fractions of the frame's width and height.
            RemoteCursor(state.cursorXFrac, state.cursorYFrac, imageRect)
        }
    }
}

/** Retângulo onde uma imagem [imgW]x[imgH] cabe, centralizada, em um box
 *  [boxW]x[boxH] respeitando ContentScale.Fit. */
private fun contentFitRect(imgW: Int, imgH: Int, boxW: Int, boxH: Int): Rect {
    // Any non-positive size falls back to the whole box, which is empty while the box is still
    // 0x0.
    if (imgW <= 0 || imgH <= 0 || boxW <= 0 || boxH <= 0) return Rect(0f, 0f, boxW.toFloat(), boxH.toFloat())
    val imgAspect = imgW.toFloat() / imgH
    val boxAspect = boxW.toFloat() / boxH
    // An image wider than the box uses the full width with bands above and below. For 1920x1080 in
    // 1000x1000, the aspect is 1.778, scaledHeight is 562.5 and top is 218.75, so the rectangle
    // spans y 218.75 to 781.25.
    return if (imgAspect > boxAspect) {
        val scaledHeight = boxW / imgAspect
        val top = (boxH - scaledHeight) / 2f
        Rect(0f, top, boxW.toFloat(), top + scaledHeight)
    } else {
        // Otherwise the image uses the full height with bands at the sides. For 1080x1920 in
        // 1000x1000, the aspect is 0.5625, scaledWidth is 562.5 and left is 218.75.
        val scaledWidth = boxH * imgAspect
        val left = (boxW - scaledWidth) / 2f
        Rect(left, 0f, left + scaledWidth, boxH.toFloat())
    }
}

/**
 * The canvas covers the whole box, but each fraction is scaled by the rectangle's size and offset
 * by its left and top edges. For example, xFrac 0.5 on a rectangle from x 218.75 to 781.25 lands
 * at x 500.
 */
@Composable
private fun RemoteCursor(xFrac: Float, yFrac: Float, imageRect: Rect) {
    val color = MaterialTheme.colorScheme.primary
    Canvas(Modifier.fillMaxSize()) {
        val cx = imageRect.left + xFrac * imageRect.width
        val cy = imageRect.top + yFrac * imageRect.height
        val center = Offset(cx, cy)
        // A dark translucent ring, slightly wider than the coloured ring drawn over it, keeps the
        // marker visible on light or theme-coloured screen content.
        drawCircle(Color.Black.copy(alpha = 0.65f), radius = 8.dp.toPx(), center = center, style = Stroke(3.dp.toPx()))
        drawCircle(color, radius = 7.dp.toPx(), center = center, style = Stroke(2.dp.toPx()))
        // The solid dot marks the exact point.
        drawCircle(color, radius = 1.5.dp.toPx(), center = center)
    }
}

/**
 * Displays the frame and sorts each gesture into a drag, long press, scroll or tap. pointerInput
 * is keyed on vm and imageRect, so the gesture loop restarts with the new rectangle whenever the
 * layout changes.
 */
@Composable
private fun ScreenCanvas(
    bitmap: Bitmap,
    vm: RemoteScreenViewModel,
    imageRect: Rect,
    onBoxSizeChanged: (IntSize) -> Unit,
) {
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "Tela remota",
        modifier = Modifier.fillMaxSize().onSizeChanged(onBoxSizeChanged).pointerInput(vm, imageRect) {
            awaitEachGesture {
                val down = awaitFirstDown()
                down.consume()
                // Built from the down point, and used as the origin for both beginDrag and
                // onScroll.
                val start = RemoteCoord(down.position.x, down.position.y, imageRect)
                // Starts as the down change. If the tracked pointer drops out of the events
                // without a release, it stays pressed and the when below ignores the gesture.
                var up = down
                var dragging = false
                var movedPx = 0f
                do {
                    val event = awaitPointerEvent()
                    // Only the first finger is followed, and changes from other pointers are
                    // skipped.
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) {
                        up = change
                        break
                    }
                    // Before a drag starts, movedPx keeps the largest distance reached from the
                    // down point. Drifting away and back still counts as having moved.
                    if (!dragging) {
                        movedPx = max(movedPx, (change.position - down.position).getDistance())
                        // This test runs only when a pointer event arrives. An event at 500 ms
                        // with 5 px moved starts a drag. A still finger that produces no events
                        // and is released after 450 ms ends as a long press below.
                        if (change.uptimeMillis - down.uptimeMillis >= DRAG_HOLD_MS && movedPx <= MOVE_THRESHOLD_PX) {
                            dragging = true
                            vm.beginDrag(start)
                            change.consume()
                        }
                    } else {
                        // While dragging, every move is forwarded at the finger's current
                        // position.
                        vm.updateDrag(RemoteCoord(change.position.x, change.position.y, imageRect))
                        change.consume()
                    }
                } while (true)
                val end = RemoteCoord(up.position.x, up.position.y, imageRect)
                // The order decides the outcome: drag beats long press, and long press beats
                // scroll and tap. For example, a release at 300 ms after moving 40 px scrolls from
                // start to end in scroll mode, and otherwise taps at the release point.
                when {
                    up.pressed -> Unit
                    dragging -> { up.consume(); vm.endDrag(end) }
                    up.uptimeMillis - down.uptimeMillis >= DRAG_HOLD_MS && movedPx <= MOVE_THRESHOLD_PX -> vm.onLongPress(end)
                    vm.scrollMode -> vm.onScroll(start, end)
                    else -> vm.onTap(end)
                }
            }
        },
    )
}

/**
 * The draft is keyed on clipboardText, so when loaded text arrives it replaces any edits typed
 * before it. Confirm pushes the draft and then closes the dialog.
 */
@Composable
private fun ClipboardDialog(
    state: RemoteScreenUiState,
    onDismiss: () -> Unit,
    onSet: (String) -> Unit,
) {
    var draft by remember(state.clipboardText) { mutableStateOf(state.clipboardText) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSet(draft); onDismiss() }) { Text("Enviar para o PC") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Fechar") } },
        title = { Text("Área de transferência do PC") },
        text = {
            Column {
                // The spinner shows while the clipboard is busy, and the field stays editable.
                if (state.clipboardBusy) {
                    CircularProgressIndicator(Modifier.padding(bottom = 8.dp))
                }
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}

/**
 * Picks a message and background colour as a pair. Connected returns early, so nothing is drawn.
 * Closed shows the reason and Failed shows the message, both on errorContainer.
 */
@Composable
private fun ConnectionBanner(state: ScreenSocketState, modifier: Modifier = Modifier) {
    val (message, color) = when (state) {
        is ScreenSocketState.Connecting -> "Conectando…" to MaterialTheme.colorScheme.surfaceVariant
        is ScreenSocketState.Closed ->
            "Conexão encerrada: ${state.reason}" to MaterialTheme.colorScheme.errorContainer
        is ScreenSocketState.Failed ->
            "Falha: ${state.message}" to MaterialTheme.colorScheme.errorContainer
        is ScreenSocketState.Connected -> return
    }
    Box(modifier.fillMaxWidth().background(color).padding(8.dp)) {
        Text(message, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Adds one chip per monitor, marked selected when its id equals selectedMonitorId, and passes that
 * id on click. The label falls back from label to name to "Monitor <id>".
 */
@Composable
private fun MonitorSelector(state: RemoteScreenUiState, onSelect: (Int) -> Unit) {
    LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        items(state.monitors.size) { index ->
            val monitor = state.monitors[index]
            FilterChip(
                selected = monitor.id == state.selectedMonitorId,
                onClick = { onSelect(monitor.id) },
                label = { Text(monitor.label ?: monitor.name ?: "Monitor ${monitor.id}") },
                modifier = Modifier.padding(end = 4.dp),
            )
        }
    }
}

/**
 * The first chip flips vm.scrollMode, which ScreenCanvas reads at release to choose onScroll over
 * onTap. MOD keys are filter chips, selected while their code is in activeModifiers. Other keys
 * are assist chips that send the key on each click.
 */
@Composable
private fun SpecialKeysBar(activeModifiers: Set<String>, vm: RemoteScreenViewModel) {
    LazyRow(Modifier.fillMaxWidth().padding(4.dp)) {
        item {
            FilterChip(vm.scrollMode, { vm.scrollMode = !vm.scrollMode }, { Text("Rolar") }, Modifier.padding(end = 4.dp))
        }
        items(REMOTE_SCREEN_SPECIAL_KEYS.size) { index ->
            val special = REMOTE_SCREEN_SPECIAL_KEYS[index]
            if (special.type == KeyEventType.MOD) {
                FilterChip(
                    selected = special.code in activeModifiers,
                    onClick = { vm.toggleModifier(special.code) },
                    label = { Text(special.label) },
                    modifier = Modifier.padding(end = 4.dp),
                )
            } else {
                AssistChip(
                    onClick = { vm.sendSpecialKey(special.code) },
                    label = { Text(special.label) },
                    modifier = Modifier.padding(end = 4.dp),
                )
            }
        }
    }
}

/**
 * Both sliders truncate with toInt, so 47.8 sends 47. The setter is called on every slider
 * movement, not only on release. The shown values come from state, so each slider tracks what the
 * view model reports back.
 */
@Composable
private fun QualityControls(state: RemoteScreenUiState, vm: RemoteScreenViewModel) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(Modifier.weight(1f)) {
            Text("Qualidade: ${state.quality}", style = MaterialTheme.typography.bodySmall)
            // Quality is limited to the range 20 to 95.
            Slider(
                value = state.quality.toFloat(),
                onValueChange = { vm.setQuality(it.toInt()) },
                valueRange = 20f..95f,
            )
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text("FPS: ${state.fps}", style = MaterialTheme.typography.bodySmall)
            // FPS is limited to the range 5 to 30.
            Slider(
                value = state.fps.toFloat(),
                onValueChange = { vm.setFps(it.toInt()) },
                valueRange = 5f..30f,
            )
        }
    }
}
