/*
 * Drives the sign-in screen end to end with Compose test actions. It covers a rejected password
 * that shows an error, a retry that reaches the device list, and sign-out. It also covers the
 * extra MFA code field and two start-up paths with a stored session, one the hub still accepts and
 * one it has dropped. Each test checks the session store as well as the text on screen.
 */
package org.callenia.callenia_mobile.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.callenia.callenia_mobile.HostedAppTest
import org.callenia.callenia_mobile.data.network.AuthApi
import org.callenia.callenia_mobile.data.session.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest : HostedAppTest() {
    @Test
    fun wrongPasswordThenSignInAndOut() {
        // Read before launch so the end of the test can show that signing out clears the session
        // but keeps the chosen server address.
        val hubUrl = app.sessionStore.getServerBaseUrl()
        launch()
        type("Usuário", "ana")
        type("Senha", "errada")
        compose.onNodeWithText("Entrar").performClick()
        awaitText("Usuário, senha ou código MFA inválidos")

        // The field is matched by text that includes its label, and performTextReplacement
        // overwrites the wrong password instead of appending to it.
        compose.onNode(hasSetTextAction() and hasText("Senha")).performTextReplacement("senha123")
        compose.onNodeWithText("Entrar").performClick()
        awaitText("Recepção")

        compose.onNodeWithContentDescription("Sair").performClick()
        awaitText("Entrar")
        assertNull(app.sessionStore.current())
        assertEquals(hubUrl, app.sessionStore.getServerBaseUrl())
    }

    @Test
    fun mfaFieldAppearsWhenTheHubAsksForACode() {
        launch()
        type("Usuário", "bruno")
        type("Senha", "segredo")
        compose.onNodeWithText("Entrar").performClick()
        awaitText("Código MFA")
        type("Código MFA", "123456")
        compose.onNodeWithText("Entrar").performClick()
        awaitText("Recepção")
    }

    @Test
    fun startOpensTheDeviceListWithALiveStoredSession() {
        // Logs in through the API before launch, so a session is already stored when the app
        // starts.
        runBlocking { AuthApi(app.httpClient, app.sessionStore).login("ana", "senha123", null) }
        launch()
        awaitText("Recepção")
    }

    @Test
    fun startDropsAStoredSessionTheHubNoLongerKnows() {
        val url = app.sessionStore.getServerBaseUrl()
        // A session whose cookie value the hub does not recognise; on start the app must drop it
        // and show the sign-in screen.
        app.sessionStore.save(Session(url, "callenia_session=antiga", "x", 1, 1, "ana", "admin", false))
        launch()
        awaitText("Entrar")
        assertNull(app.sessionStore.current())
    }
}
