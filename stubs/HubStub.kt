/**
 * Stand-in for the remote-access hub: the server that commands the other machines, which is not
 * rebuilt here. It serves only the calls the app makes, and keeps all its state in memory. The
 * accounts and devices it starts with come from the class-path resource `/hub-data.json`.
 */
package org.callenia.callenia_mobile.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

class HubStub {
    private class Session(val account: JsonObject, val csrf: String)

    /** Everything the hub knows or has received about one machine. */
    private class Machine(val device: JsonObject) {
        val monitors = device["monitors"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        @Volatile var monitorId = monitors.firstOrNull { it.bool("is_primary") }?.int("id") ?: monitors.firstOrNull()?.int("id") ?: 0
        @Volatile var cursor: Pair<Double, Double>? = null
        @Volatile var typed = ""
        @Volatile var clipboard = ""
        @Volatile var termSize: Pair<Int, Int>? = null
        val macros = CopyOnWriteArrayList<String>()
        val screen = CopyOnWriteArrayList<JsonObject>()
        val terminal = CopyOnWriteArrayList<JsonObject>()
        val files = ConcurrentHashMap<String, ByteArray>()

        init {
            device["files"]?.jsonObject?.forEach { (name, text) -> files[name] = text.str().toByteArray() }
        }

        fun monitor(): JsonObject? = monitors.firstOrNull { it.int("id") == monitorId } ?: monitors.firstOrNull()
    }

    private val data = Json.parseToJsonElement(
        HubStub::class.java.getResourceAsStream("/hub-data.json")!!.use { it.readBytes().toString(Charsets.UTF_8) },
    ).jsonObject
    private val accounts = data["accounts"]!!.jsonArray.map { it.jsonObject }
    private val machines: Map<String, Machine> =
        data["devices"]!!.jsonArray.map { Machine(it.jsonObject) }.associateBy { it.device.str("machine_id")!! }
    private val sessions = ConcurrentHashMap<String, Session>()
    private val server = MockWebServer()

    init {
        System.setProperty("java.awt.headless", "true")
    }

    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return "http://127.0.0.1:${server.port}"
    }

    fun shutdown() = server.shutdown()

    fun terminalMessages(machineId: String): List<JsonObject> = machines[machineId]?.terminal?.toList() ?: emptyList()
    fun screenMessages(machineId: String): List<JsonObject> = machines[machineId]?.screen?.toList() ?: emptyList()
    fun macros(machineId: String): List<String> = machines[machineId]?.macros?.toList() ?: emptyList()
    fun clipboard(machineId: String): String = machines[machineId]?.clipboard ?: ""
    fun files(machineId: String): Map<String, ByteArray> = machines[machineId]?.files?.toMap() ?: emptyMap()
    fun terminalSize(machineId: String): Pair<Int, Int>? = machines[machineId]?.termSize

    // ---- HTTP routing ----

    private fun route(req: RecordedRequest): MockResponse {
        val seg = req.requestUrl!!.pathSegments
        val method = req.method ?: "GET"
        when ("$method ${req.requestUrl!!.encodedPath}") {
            "POST /api/auth/login" -> return login(req)
            "GET /api/auth/me" -> return session(req)?.let { json(200, userJson(it)) } ?: err(401, "não autenticado")
            "POST /api/auth/logout" -> {
                cookie(req)?.let { sessions.remove(it) }
                return ok()
            }
        }
        if (seg.size < 2 || seg[1] != "devices" || (seg[0] != "api" && seg[0] != "ws")) return err(404, "não encontrado")
        val session = session(req) ?: return err(401, "não autenticado")
        if (method in setOf("POST", "PUT", "PATCH", "DELETE") && req.getHeader("X-CSRF-Token") != session.csrf) {
            return err(403, "csrf inválido")
        }
        val isWs = seg[0] == "ws"
        if (!isWs && seg.size == 2 && method == "GET") return json(200, JsonArray(machines.values.map { deviceJson(it) }))
        val id = seg.getOrNull(2) ?: return err(404, "não encontrado")
        val m = machines[id]
        if (isWs && seg.size == 4 && seg[3] in setOf("terminal", "screen")) {
            return MockResponse().withWebSocketUpgrade(
                when {
                    m == null -> unknownMachineSocket()
                    seg[3] == "terminal" -> terminalSocket(m)
                    else -> screenSocket(m)
                },
            )
        }
        if (m == null || isWs) return err(404, "dispositivo não encontrado")
        val rest = seg.drop(3)
        return when {
            rest.isEmpty() && method == "GET" -> json(200, buildJsonObject { put("device", deviceJson(m)) })
            rest == listOf("clipboard") && method == "GET" -> json(200, buildJsonObject { put("text", m.clipboard) })
            rest == listOf("clipboard") && method == "POST" -> {
                m.clipboard = body(req).str("text") ?: ""
                ok()
            }
            rest == listOf("macro") && method == "POST" -> {
                val action = body(req).str("action")
                if (action !in MACROS) return err(400, "macro desconhecida")
                m.macros += action!!
                ok()
            }
            rest == listOf("monitors") && method == "GET" -> json(200, buildJsonObject {
                put("monitors", JsonArray(m.monitors))
                put("selected_id", m.monitorId)
            })
            rest == listOf("files") && method == "GET" -> json(200, buildJsonObject {
                put("files", JsonArray(m.files.entries.sortedBy { it.key }.map { (name, bytes) ->
                    buildJsonObject { put("name", name); put("bytes", bytes.size) }
                }))
            })
            rest == listOf("upload") && method == "POST" -> {
                val (name, bytes) = uploadedFile(req) ?: return err(400, "arquivo ausente")
                m.files[name] = bytes
                ok()
            }
            rest.size == 2 && rest[0] == "files" && method == "GET" -> {
                val bytes = m.files[rest[1]] ?: return err(404, "arquivo não encontrado")
                MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(bytes))
            }
            rest.size == 2 && rest[0] == "files" && method == "DELETE" ->
                if (m.files.remove(rest[1]) != null) ok() else err(404, "arquivo não encontrado")
            else -> err(404, "não encontrado")
        }
    }

    private fun login(req: RecordedRequest): MockResponse {
        val b = body(req)
        val account = accounts.firstOrNull { it.str("username") == b.str("username") }
        if (account == null || account.str("password") != b.str("password")) return err(401, "credenciais inválidas")
        val mfa = account.str("mfa_code")
        if (mfa != null && b.str("mfa_code") != mfa) return err(401, "mfa_required")
        val cookie = UUID.randomUUID().toString()
        val session = Session(account, UUID.randomUUID().toString())
        sessions[cookie] = session
        return json(200, userJson(session)).addHeader("Set-Cookie", "$COOKIE=$cookie; Path=/; HttpOnly")
    }

    private fun userJson(s: Session) = buildJsonObject {
        put("id", s.account.int("id"))
        put("org_id", s.account.int("org_id"))
        put("username", s.account.str("username"))
        put("role", s.account.str("role"))
        put("csrf", s.csrf)
        put("mfa_enabled", s.account.str("mfa_code") != null)
        put("session_version", 1)
        put("must_change_password", false)
    }

    private fun deviceJson(m: Machine) = JsonObject(m.device.filterKeys { it != "monitors" && it != "files" })

    private fun cookie(req: RecordedRequest): String? = req.getHeader("Cookie")?.split(";")
        ?.map { it.trim() }?.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter("=")

    private fun session(req: RecordedRequest): Session? = cookie(req)?.let { sessions[it] }

    private fun body(req: RecordedRequest): JsonObject =
        Json.parseToJsonElement(req.body.readUtf8().ifBlank { "{}" }).jsonObject

    /** Reads the part named "file" of a multipart/form-data body, byte for byte. */
    private fun uploadedFile(req: RecordedRequest): Pair<String, ByteArray>? {
        val boundary = req.getHeader("Content-Type")?.substringAfter("boundary=", "")
            ?.substringBefore(";")?.trim()?.trim('"')?.takeIf { it.isNotEmpty() } ?: return null
        val latin1 = Charsets.ISO_8859_1
        for (part in String(req.body.readByteArray(), latin1).split("--$boundary")) {
            val headEnd = part.indexOf("\r\n\r\n")
            if (headEnd < 0) continue
            val head = part.substring(0, headEnd)
            if (!Regex("""[;\s]name="file"""").containsMatchIn(head)) continue
            val name = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1) ?: continue
            val content = part.substring(headEnd + 4).removeSuffix("\r\n")
            return String(name.toByteArray(latin1), Charsets.UTF_8) to content.toByteArray(latin1)
        }
        return null
    }

    private fun json(code: Int, body: JsonElement) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun err(code: Int, message: String) = json(code, buildJsonObject { put("error", message) })

    private fun ok() = json(200, buildJsonObject { put("success", true) })

    // ---- WebSockets ----

    private fun unknownMachineSocket() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(buildJsonObject { put("type", "error"); put("message", "dispositivo desconhecido") }.toString())
            webSocket.close(1008, "dispositivo desconhecido")
        }
    }

    /** Answers the app's close, so that shutdown finds no socket left open. */
    private open class AnswersClose : WebSocketListener() {
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }
    }

    private fun terminalSocket(m: Machine) = object : AnswersClose() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = Json.parseToJsonElement(text).jsonObject
            m.terminal += msg
            when (msg.str("type")) {
                "stdin" -> webSocket.send(msg.str("data") ?: "")
                "resize" -> m.termSize = (msg.int("cols") ?: 0) to (msg.int("rows") ?: 0)
            }
        }
    }

    private fun screenSocket(m: Machine) = object : AnswersClose() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            webSocket.send(frame(m))
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = Json.parseToJsonElement(text).jsonObject
            m.screen += msg
            when (msg.str("type")) {
                "mouse_move", "mouse_down", "mouse_up" -> m.cursor = (msg.dbl("x") ?: 0.0) to (msg.dbl("y") ?: 0.0)
                "text_input" -> m.typed = (m.typed + (msg.str("text") ?: "")).takeLast(40)
                "config" -> msg.int("monitor_id")?.takeIf { id -> m.monitors.any { it.int("id") == id } }?.let { m.monitorId = it }
            }
            webSocket.send(frame(m))
        }
    }

    /** A PNG of the selected monitor at a quarter of its size: label, cursor and typed text. */
    private fun frame(m: Machine): ByteString {
        val mon = m.monitor()
        val w = ((mon?.int("width") ?: 1280) / 4).coerceAtLeast(1)
        val h = ((mon?.int("height") ?: 720) / 4).coerceAtLeast(1)
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(24, 64, 112)
        g.fillRect(0, 0, w, h)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.PLAIN, 14)
        g.drawString(mon?.str("label") ?: "", 8, 18)
        g.drawString(m.typed, 8, h - 10)
        m.cursor?.let { (x, y) ->
            val cx = (x * w).toInt()
            val cy = (y * h).toInt()
            g.color = Color.YELLOW
            g.stroke = BasicStroke(2f)
            g.drawLine(cx - 7, cy, cx + 7, cy)
            g.drawLine(cx, cy - 7, cx, cy + 7)
            g.drawOval(cx - 4, cy - 4, 8, 8)
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray().toByteString()
    }

    private companion object {
        const val COOKIE = "callenia_session"
        val MACROS = setOf("ctrl_alt_del", "alt_tab", "win_d", "win_e", "ctrl_shift_esc", "lock", "select_all", "copy", "paste")
    }
}

private fun JsonElement.str(): String = (this as? JsonPrimitive)?.contentOrNull ?: ""
private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
private fun JsonObject.dbl(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.bool(key: String): Boolean = (this[key] as? JsonPrimitive)?.contentOrNull == "true"
