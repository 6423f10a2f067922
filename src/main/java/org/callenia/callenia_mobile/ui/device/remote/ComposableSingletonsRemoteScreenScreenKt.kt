/*
 * Holds fixed composable lambdas that draw one icon or one text label each. Because each is stored
 * in a property of an object, every read returns the same lambda instance. Icon entries pass their
 * string as the icon's content description, and text entries render their string directly.
 */
package org.callenia.callenia_mobile.ui.device.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable contents for the remote screen's top bar and clipboard dialog.
object ComposableSingletonsRemoteScreenScreenKt {
    internal val fullscreenKeyboardIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Keyboard, "Teclado")
    }

    /**
     * Pairs with enterFullscreenIcon below, giving separate lambdas for the two fullscreen states.
     */
    internal val exitFullscreenIcon: @Composable () -> Unit = {
        Icon(Icons.Default.FullscreenExit, "Sair da tela cheia")
    }

    internal val titleText: @Composable () -> Unit = {
        Text(text = "Tela remota")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, "Voltar")
    }

    internal val enterFullscreenIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Fullscreen, "Tela cheia")
    }

    /**
     * Draws the same icon and description as fullscreenKeyboardIcon, but it is a separate
     * instance.
     */
    internal val keyboardIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Keyboard, "Teclado")
    }

    internal val clipboardIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ContentPaste, "Área de transferência")
    }

    internal val moreOptionsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, "Mais opções")
    }

    /**
     * The RowScope receiver lets this fill slots typed RowScope.() -> Unit, such as Material 3
     * button content.
     */
    internal val setOnDeviceLabel: (@Composable RowScope.() -> Unit) = {
        Text(text = "Definir no dispositivo")
    }

    internal val closeLabel: (@Composable RowScope.() -> Unit) = {
        Text(text = "Fechar")
    }

    /**
     * Has no receiver, unlike the two labels above.
     */
    internal val clipboardDialogTitle: @Composable () -> Unit = {
        Text(text = "Área de transferência remota")
    }
}
