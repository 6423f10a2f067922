package org.callenia.callenia_mobile.ui.device.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fixed slot contents for the files screen, built once when this object is first used. The
 * contentDescription text is what accessibility services read for each icon.
 */
object ComposableSingletonsFilesScreenKt {
    internal val `lambda$_1873950831`: @Composable () -> Unit = {
        Text(text = "Arquivos")
    }

    internal val `lambda$1804649008`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Voltar")
    }

    internal val `lambda$_590387521`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Atualizar")
    }

    internal val `lambda$_784024`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.UploadFile, contentDescription = "Enviar arquivo")
    }

    internal val `lambda$_595131931`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Download, contentDescription = "Baixar")
    }

    internal val `lambda$_742491492`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Delete, contentDescription = "Apagar")
    }
}
