/*
 * Tests the files view model and DeviceActionApi below the UI. It checks how an upload's file name
 * is chosen, that names with '#' and '?' survive download and delete, and that a refused upload
 * and a failed download surface as errors. Docs acts as a document provider, readable registers a
 * stream for a content URI, and MockWebServer replies in queue order.
 */
package org.callenia.callenia_mobile.files

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callenia.callenia_mobile.HostedAppTest
import org.callenia.callenia_mobile.data.network.ApiException
import org.callenia.callenia_mobile.data.network.AuthApi
import org.callenia.callenia_mobile.data.network.DeviceActionApi
import org.callenia.callenia_mobile.ui.device.files.FilesViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilesRulesTest : HostedAppTest() {
    /** A document provider that names its one document "relatorio.pdf". */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query, whatever the URI, returns one row holding only the display name column.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("relatorio.pdf")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Registers a stream with one byte for the URI so the content resolver can open it during the
     * upload.
     */
    private fun readable(uri: Uri) = uri.also { shadowOf(app.contentResolver).registerInputStream(it, "x".byteInputStream()) }

    @Test
    fun uploadNamesFallBackFromProviderToPathToAFixedName() {
        runBlocking { AuthApi(app.httpClient, app.sessionStore).login("ana", "senha123", null) }
        Robolectric.setupContentProvider(Docs::class.java, "org.teste.docs")
        val vm = FilesViewModel(app, "m-linux-01")
        val file = File.createTempFile("dados", ".csv").apply { writeText("1,2") }
        // Three cases: the provider's display name, the file's own name for a file URI, and the
        // fixed name arquivo for a content URI no provider answers.
        for ((uri, name) in listOf(
            readable(Uri.parse("content://org.teste.docs/doc/7")) to "relatorio.pdf",
            Uri.fromFile(file) to file.name,
            readable(Uri.parse("content://org.teste.vazio")) to "arquivo",
        )) {
            vm.upload(uri)
            // Each upload must land under its expected name before the next one starts.
            awaitMain { name in hub.files("m-linux-01") }
        }
    }

    @Test
    fun namesWithHashAndQuestionMarksAreDownloadedAndDeleted() {
        // In a URL a raw '#' starts a fragment and a raw '?' starts a query, so these calls only
        // reach the file if the name is encoded.
        val name = "notas #1?.txt"
        runBlocking {
            AuthApi(app.httpClient, app.sessionStore).login("ana", "senha123", null)
            val api = DeviceActionApi(app.httpClient)
            api.uploadFile("m-linux-01", name, "oi".toByteArray(), "text/plain")
            assertArrayEquals("oi".toByteArray(), api.downloadFile("m-linux-01", name))
            api.deleteFile("m-linux-01", name)
        }
        assertFalse(name in hub.files("m-linux-01"))
    }

    @Test
    fun refusedUploadAndFailedDownloadAreErrors() {
        val server = MockWebServer()
        // Replies in order: an empty file list, then an upload answer with success false, then a
        // 404 for the download.
        server.enqueue(MockResponse().setBody("""{"files":[]}"""))
        server.enqueue(MockResponse().setBody("""{"success":false}"""))
        server.enqueue(MockResponse().setResponseCode(404).setBody("sumiu"))
        server.start()
        app.sessionStore.setServerBaseUrl(server.url("/").toString().trimEnd('/'))

        val vm = FilesViewModel(app, "m")
        // A 200 reply whose success flag is false still counts as a failed upload.
        vm.upload(readable(Uri.parse("content://org.teste.vazio/a.txt")))
        awaitMain { vm.uiState.value.error != null }
        assertEquals("Falha ao enviar: o dispositivo remoto recusou o upload", vm.uiState.value.error)

        val failure = runCatching { runBlocking { DeviceActionApi(app.httpClient).downloadFile("m", "a.txt") } }
        val e = failure.exceptionOrNull() as ApiException
        // The exception keeps both the HTTP status and the raw body text.
        assertEquals(404 to "sumiu", e.code to e.rawBody)
        server.shutdown()
    }
}
