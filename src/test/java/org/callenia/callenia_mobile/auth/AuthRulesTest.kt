/*
 * Checks the rules sign-in rests on against a MockWebServer that each test fills with exactly the
 * replies it needs, with the app's session store pointed at that server instead of the hub. The
 * login helper drives a fresh AuthViewModel the way the screen does and waits for loading to
 * clear. The other tests call AuthApi or the HTTP client directly and inspect the requests the
 * server records. They cover the error message for each status, no request on a blank password,
 * which cookie is kept, when Cookie and X-CSRF-Token are sent, and when bootstrap drops a stored
 * session.
 */
package org.callenia.callenia_mobile.auth

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.callenia.callenia_mobile.HostedAppTest
import org.callenia.callenia_mobile.data.network.AuthApi
import org.callenia.callenia_mobile.data.session.Session
import org.callenia.callenia_mobile.ui.auth.AuthViewModel
import org.callenia.callenia_mobile.ui.auth.LoginUiState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules sign-in rests on, against a server that answers what each case needs. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest : HostedAppTest() {
    private val server = MockWebServer()
    private val user = """{"id":7,"org_id":3,"username":"ana","role":"admin","csrf":"c-1"}"""

    @Before
    fun pointAtServer() {
        server.start()
        // JUnit 4 runs the base class's @Before first, so this URL replaces the hub's; trimEnd
        // drops the trailing slash that server.url("/") adds.
        app.sessionStore.setServerBaseUrl(server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Replies are queued before the view model exists, in the order the requests will take them;
     * every call builds a new view model, so no flag carries over between calls.
     */
    private fun login(vararg replies: MockResponse, password: String = "x"): LoginUiState {
        replies.forEach(server::enqueue)
        val vm = AuthViewModel(app)
        vm.onUsernameChange("ana")
        vm.onPasswordChange(password)
        vm.login()
        // The login reply arrives on another thread, so awaitMain keeps running the app until
        // loading is false before the state is read.
        awaitMain { !vm.uiState.value.loading }
        return vm.uiState.value
    }

    /**
     * The stored cookie callenia_session=s and csrf c-0 differ from the c-1 that the server's user
     * body returns, so the header test can tell which values were sent.
     */
    private fun saveSession() = app.sessionStore.save(
        Session(app.sessionStore.getServerBaseUrl(), "callenia_session=s", "c-0", 7, 3, "ana", "admin", false),
    )

    @Test
    fun failedLoginsTellWhy() {
        val mfa = login(MockResponse().setResponseCode(401).setBody("""{"error":"MFA_required"}"""))
        assertTrue(mfa.showMfaField)
        assertEquals("Usuário, senha ou código MFA inválidos", mfa.error)
        // A 401 without the MFA_required marker must not show the MFA field.
        assertFalse(login(MockResponse().setResponseCode(401).setBody("{}")).showMfaField)
        assertEquals("Muitas tentativas — aguarde antes de tentar de novo", login(MockResponse().setResponseCode(429)).error)
        assertEquals("Erro 502 ao entrar", login(MockResponse().setResponseCode(502)).error)

        // With the server shut down the connection fails, which must give a Falha de conexão
        // message instead of a status error; no reply is queued.
        server.shutdown()
        assertTrue(login().error!!.startsWith("Falha de conexão"))
    }

    @Test
    fun blankPasswordSendsNothing() {
        // A password of one space counts as blank, and the check runs before any request, as the
        // request count of 0 shows.
        assertEquals("Usuário e senha são obrigatórios", login(password = " ").error)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun onlyTheSessionCookieIsKept() = runBlocking {
        val api = AuthApi(app.httpClient, app.sessionStore)
        server.enqueue(
            MockResponse().setBody(user).addHeader("Set-Cookie", "tema=escuro; Path=/")
                .addHeader("Set-Cookie", "callenia_session=abc; Path=/; HttpOnly"),
        )
        api.login("ana", "x", null)
        // Of the two Set-Cookie headers only callenia_session is kept, without its attributes,
        // while the csrf comes from the response body.
        assertEquals("callenia_session=abc", app.sessionStore.current()!!.cookieHeader)
        assertEquals("c-1", app.sessionStore.current()!!.csrf)

        app.sessionStore.clear()
        // A cookie whose name only starts with callenia_session is not taken: login still returns
        // the user, but no session is stored.
        server.enqueue(MockResponse().setBody(user).addHeader("Set-Cookie", "callenia_session_old=1; Path=/"))
        assertEquals(7, api.login("ana", "x", null).id)
        assertNull(app.sessionStore.current())
    }

    @Test
    fun cookieOnEveryRequestCsrfOnlyOnWrites() = runBlocking {
        val http = app.httpClient
        // Four replies for the four requests below; each response is closed right after its call.
        repeat(4) { server.enqueue(MockResponse().setBody("{}")) }
        http.get("/a").close()
        // No session has been saved yet, so no Cookie header is sent.
        assertNull(server.takeRequest().getHeader("Cookie"))

        saveSession()
        http.get("/a").close()
        server.takeRequest().let {
            assertEquals("callenia_session=s", it.getHeader("Cookie"))
            // A GET carries the cookie but no CSRF token; the POST and DELETE below must carry the
            // token.
            assertNull(it.getHeader("X-CSRF-Token"))
        }
        http.postJson("/a", "{}").close()
        assertEquals("c-0", server.takeRequest().getHeader("X-CSRF-Token"))
        http.delete("/a").close()
        assertEquals("c-0", server.takeRequest().getHeader("X-CSRF-Token"))
    }

    @Test
    fun bootstrapClearsTheSessionOnlyOn401And403() {
        // Each pass saves the session again, because a pass that clears it would otherwise leave
        // the next pass nothing to test.
        for ((code, cleared) in listOf(401 to true, 403 to true, 500 to false)) {
            saveSession()
            server.enqueue(MockResponse().setResponseCode(code))
            // served is the request count once bootstrap's one request has reached the server.
            val served = server.requestCount + 1
            AuthViewModel(app).bootstrap()
            if (cleared) {
                awaitMain { app.sessionStore.current() == null }
            } else {
                // A 500 changes nothing that can be waited for, so the test waits for the request,
                // sleeps so the reply can be handled, runs the app once more, then checks the
                // session is still stored.
                awaitMain { server.requestCount == served }
                Thread.sleep(300)
                awaitMain { true }
                assertNotNull("$code", app.sessionStore.current())
            }
        }
    }
}
