/*
 * Holds one shared composable lambda that draws the filled back-arrow icon, labelled "Voltar" for
 * accessibility, for reuse.
 */
package org.callenia.callenia_mobile.ui.device

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsDeviceDetailScreenKt {
    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Voltar")
    }
}
