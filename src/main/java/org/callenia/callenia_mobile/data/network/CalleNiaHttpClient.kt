/*
 * Wraps one OkHttpClient that sends requests to the server base URL read from SessionStore, adding
 * session cookies and a CSRF token through an interceptor. Each suspend helper builds a request
 * from a server-relative path, switches to the IO dispatcher and runs it synchronously through
 * execute, returning the open Response. Callers then pass that Response to bodyOrThrow, which
 * reads and closes it. WebSockets use the same client, with the base URL scheme switched from http
 * to ws.
 */
package org.callenia.callenia_mobile.data.network

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.callenia.callenia_mobile.data.session.SessionStore

/**
 * Content type used for every postJson body.
 */
private val MEDIA_JSON = "application/json; charset=utf-8".toMediaType()

class CalleNiaHttpClient(
    private val sessionStore: SessionStore,
) {

    // ignoreUnknownKeys lets responses carry fields the target classes lack, and isLenient accepts
    // relaxed JSON such as unquoted strings.
    val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val authInterceptor = Interceptor { chain ->
        val req = chain.request()
        val session = sessionStore.current()
        val builder = req.newBuilder()
        // Headers are added only when a session exists and the caller set no Cookie itself, so an
        // explicit Cookie also skips the CSRF step.
        if (session != null && req.header("Cookie") == null) {
            builder.header("Cookie", session.cookieHeader)
            // Only POST, PUT, PATCH and DELETE get the token; for example, a GET carries the
            // cookie but no X-CSRF-Token.
            if (req.method in MUTATING_METHODS && req.header("X-CSRF-Token") == null) {
                builder.header("X-CSRF-Token", session.csrf)
            }
        }
        chain.proceed(builder.build())
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(authInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    fun baseUrl(): String = sessionStore.getServerBaseUrl().trimEnd('/')

    fun wsBaseUrl(): String {
        return baseUrl()
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
    }

    fun cookieHeaderOrNull(): String? = sessionStore.current()?.cookieHeader

    /**
     * GET of a server-relative path. Returns the raw [Response]; callers should
     * `use` the result.
     */
    suspend fun get(path: String): Response = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(baseUrl() + path)
            .get()
            .build()
        execute(req)
    }

    suspend fun postJson(
        path: String,
        body: String,
        requireSession: Boolean = true,
    ): Response = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(baseUrl() + path)
            .post(body.toRequestBody(MEDIA_JSON))
            .build()
        execute(req)
    }

    suspend fun delete(path: String): Response = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(baseUrl() + path)
            .delete()
            .build()
        execute(req)
    }

    /** Multipart POST for file uploads. */
    suspend fun postMultipartFile(
        path: String,
        fieldName: String,
        fileName: String,
        bytes: ByteArray,
        mediaType: String,
    ): Response = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                fieldName,
                fileName,
                bytes.toRequestBody(mediaType.toMediaType()),
            )
            .build()
        val req = Request.Builder()
            .url(baseUrl() + path)
            .post(body)
            .build()
        execute(req)
    }

    // Blocks until the response arrives; the suspend helpers call it only inside the IO
    // dispatcher.
    private fun execute(request: Request): Response = client.newCall(request).execute()

    /** Read the body string and close the response. Throws on non-2xx. */
    fun bodyOrThrow(response: Response): String = response.use { resp ->
        val text = resp.body?.string().orEmpty()
        // The body is read before the status check so the thrown exception carries the server's
        // error text.
        if (!resp.isSuccessful) {
            throw ApiException(resp.code, text)
        }
        text
    }

    /** Open a WebSocket against the given server-relative path. */
    fun openWebSocket(
        path: String,
        listener: WebSocketListener,
    ): WebSocket {
        val req = Request.Builder()
            .url(wsBaseUrl() + path)
            .apply {
                // The cookie is set on the handshake here; because Cookie is then present,
                // authInterceptor adds no headers.
                cookieHeaderOrNull()?.let { header("Cookie", it) }
            }
            .build()
        return client.newWebSocket(req, listener)
    }

    private companion object {
        /**
         * Methods that authInterceptor gives the X-CSRF-Token header.
         */
        val MUTATING_METHODS = setOf("POST", "PUT", "PATCH", "DELETE")
    }
}
