/*
 * Keeps one shared composable lambda for each piece of file-screen chrome: the title text and five
 * navigation and action icons. Each icon passes a Portuguese content description, which
 * accessibility services read aloud in place of the image. Because they are object fields, every
 * caller reuses the same lambda instance instead of building a fresh one.
 */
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

object ComposableSingletonsFilesScreenKt {
    internal val titleText: @Composable () -> Unit = {
        Text(text = "Arquivos")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = "Voltar")
    }

    internal val refreshIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Atualizar")
    }

    internal val uploadIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.UploadFile, contentDescription = "Enviar arquivo")
    }

    internal val downloadIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Download, contentDescription = "Baixar")
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Filled.Delete, contentDescription = "Apagar")
    }
}
