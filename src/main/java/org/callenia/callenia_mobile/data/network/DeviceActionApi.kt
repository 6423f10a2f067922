package org.callenia.callenia_mobile.data.network

import android.net.Uri
import kotlinx.serialization.encodeToString
import org.callenia.callenia_mobile.data.model.ClipboardPayload
import org.callenia.callenia_mobile.data.model.FilesResponse
import org.callenia.callenia_mobile.data.model.MacroRequest
import org.callenia.callenia_mobile.data.model.MonitorsResponse
import org.callenia.callenia_mobile.data.model.UploadResponse

class DeviceActionApi(private val http: CalleNiaHttpClient) {

    suspend fun getClipboard(machineId: String): String {
        val body = http.bodyOrThrow(http.get("/api/devices/$machineId/clipboard"))
        return http.json.decodeFromString(ClipboardPayload.serializer(), body).text
    }

    suspend fun setClipboard(machineId: String, text: String) {
        http.bodyOrThrow(
            http.postJson(
                "/api/devices/$machineId/clipboard",
                http.json.encodeToString(ClipboardPayload(text))
            )
        )
    }

    suspend fun runMacro(machineId: String, action: String) {
        http.bodyOrThrow(
            http.postJson(
                "/api/devices/$machineId/macro",
                http.json.encodeToString(MacroRequest(action))
            )
        )
    }

    suspend fun listMonitors(machineId: String): MonitorsResponse {
        val body = http.bodyOrThrow(http.get("/api/devices/$machineId/monitors"))
        return http.json.decodeFromString(MonitorsResponse.serializer(), body)
    }

    suspend fun listFiles(machineId: String): FilesResponse {
        val body = http.bodyOrThrow(http.get("/api/devices/$machineId/files"))
        return http.json.decodeFromString(FilesResponse.serializer(), body)
    }

    suspend fun uploadFile(
        machineId: String,
        fileName: String,
        bytes: ByteArray,
        mediaType: String
    ): Boolean {
        val body = http.bodyOrThrow(
            http.postMultipartFile(
                "/api/devices/$machineId/upload",
                "file",
                fileName,
                bytes,
                mediaType
            )
        )
        // Returns the reply's success flag, so a completed request can still return false.
        return http.json.decodeFromString(UploadResponse.serializer(), body).success
    }

    suspend fun downloadFile(machineId: String, fileName: String): ByteArray {
        // Read as raw bytes rather than through bodyOrThrow so binary content is not decoded as
        // text; use closes the response on every path, including the throw.
        return http.get("/api/devices/$machineId/files/${Uri.encode(fileName)}").use { response ->
            if (!response.isSuccessful) {
                // A failed download reports the status code with the error body as text, or an
                // empty message when there is none.
                throw ApiException(response.code, response.body?.string().orEmpty())
            }
            // A success with no body yields an empty array, never null.
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    suspend fun deleteFile(machineId: String, fileName: String) {
        http.bodyOrThrow(http.delete("/api/devices/$machineId/files/${Uri.encode(fileName)}"))
    }
}
