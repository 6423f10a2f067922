/*
 * Checks the device list against the hub's machines: each row's OS and online status line, and
 * detail screens that offer terminal and file actions only for some systems. A second test serves
 * a scripted MockWebServer whose first device request fails. It checks that the error text is
 * shown and that the retry button loads the list again.
 */
package org.callenia.callenia_mobile.devices

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.callenia.callenia_mobile.HostedAppTest
import org.callenia.callenia_mobile.data.session.Session
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DevicesFlowTest : HostedAppTest() {
    @Test
    fun listShowsTheHubsMachinesAndDetailsFollowTheirOs() {
        signIn()
        compose.onNodeWithText("SO: win32 · online").assertExists()
        compose.onNodeWithText("srv-backup").assertExists()
        compose.onNodeWithText("SO: linux · online").assertExists()
        compose.onNodeWithText("MacBook da Ana").assertExists()
        compose.onNodeWithText("SO: darwin · offline").assertExists()

        compose.onNodeWithText("Recepção").performClick()
        awaitText("Tela remota")
        compose.onNodeWithText("Terminal").assertExists()
        compose.onNodeWithText("Arquivos").assertExists()

        compose.onNodeWithContentDescription("Voltar").performClick()
        awaitText("MacBook da Ana")
        compose.onNodeWithText("MacBook da Ana").performClick()
        awaitText("Tela remota")
        // The darwin machine's detail keeps the remote screen entry but shows neither terminal nor
        // files.
        compose.onNodeWithText("SO: darwin · offline").assertExists()
        compose.onNodeWithText("Terminal").assertDoesNotExist()
        compose.onNodeWithText("Arquivos").assertDoesNotExist()
    }

    @Test
    fun aFailedListShowsWhyAndRetries() {
        val server = MockWebServer()
        var devicesAsked = 0
        server.dispatcher = object : Dispatcher() {
            // Answers by path: the session check always succeeds, and the device list fails with
            // HTTP 500 on the first call only. After that the list returns one machine with no OS
            // or online field, and any other path gets 404.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/api/auth/me" -> MockResponse().setBody("""{"id":1,"org_id":1,"username":"ana","role":"admin","csrf":"c"}""")
                "/api/devices" -> if (devicesAsked++ == 0) MockResponse().setResponseCode(500).setBody("indisponível")
                    else MockResponse().setBody("""[{"machine_id":"m-9","hostname":"caixa-9"}]""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Trimmed so the stored base address has no trailing slash.
        val url = server.url("/").toString().trimEnd('/')
        app.sessionStore.save(Session(url, "callenia_session=s", "c", 1, 1, "ana", "admin", false))
        launch()
        awaitText("Falha ao carregar dispositivos: HTTP 500: indisponível")
        compose.onNodeWithText("Tentar de novo").performClick()
        awaitText("caixa-9")
        // The device came with only machine_id and hostname, so its OS shows as unknown and it
        // counts as offline.
        compose.onNodeWithText("SO: desconhecido · offline").assertExists()
        server.shutdown()
    }
}
