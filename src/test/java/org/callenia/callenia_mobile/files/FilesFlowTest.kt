/*
 * Walks the Windows machine's file screen through the UI. It lists the hub's files with their
 * sizes, uploads a temp file, downloads it to another temp file and deletes it, checking the hub's
 * store after each step. The pick helper plays the system document picker by answering the
 * activity the screen started for a result.
 */
package org.callenia.callenia_mobile.files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.callenia.callenia_mobile.HostedAppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesFlowTest : HostedAppTest() {
    private val win = "m-win-01"

    /** The user's choice in the system's document picker that the screen opened. */
    private fun pick(file: File) = scenario.onActivity { activity ->
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Takes the intent the screen last started for a result and answers it with RESULT_OK and
        // the file's URI.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun listUploadDownloadAndDelete() {
        signIn()
        compose.onNodeWithText("Recepção").performClick()
        awaitText("Arquivos")
        compose.onNodeWithText("Arquivos").performClick()
        awaitText("leia-me.txt")
        // The size label is built from the hub's own bytes for the file, so it follows whatever
        // content the hub holds.
        compose.onNodeWithText("${hub.files(win).getValue("leia-me.txt").size} bytes").assertExists()

        val upload = File.createTempFile("nota", ".txt").apply { writeText("conteúdo do teste") }
        compose.onNodeWithContentDescription("Enviar arquivo").performClick()
        pick(upload)
        awaitText(upload.name)
        assertArrayEquals(upload.readBytes(), hub.files(win)[upload.name])

        // The hub lists by name, so the new file comes after leia-me.txt.
        val target = File.createTempFile("baixado", ".bin")
        compose.onAllNodesWithContentDescription("Baixar")[1].performClick()
        pick(target)
        // The download finishes asynchronously, so the test polls until the target holds exactly
        // the uploaded bytes.
        awaitMain { target.readBytes().contentEquals(upload.readBytes()) }

        compose.onAllNodesWithContentDescription("Apagar")[1].performClick()
        awaitMain { compose.onAllNodes(hasText(upload.name)).fetchSemanticsNodes().isEmpty() }
        assertFalse(upload.name in hub.files(win))
    }
}
