package org.callenia.callenia_mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.callenia.callenia_mobile.stubs.FakeAndroidKeyStore
import org.callenia.callenia_mobile.stubs.HubStub
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule

/**
 * The app's host under Robolectric, as the README's start runs it: the keystore stand-in, the
 * stand-in hub on 127.0.0.1 with the app's stored server URL pointed at it, then MainActivity with
 * the real manifest and Application.
 */
abstract class HostedAppTest {
    val hub = HubStub()

    @get:Rule
    val compose = createEmptyComposeRule()

    lateinit var scenario: ActivityScenario<MainActivity>

    val app: CalleNiaApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun pointAppAtHub() {
        app.sessionStore.setServerBaseUrl(hub.start())
        // A device runs one Application per process; Robolectric makes one per test, and this
        // process-wide factory would keep handing AuthViewModel the first test's.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stopHost() {
        if (::scenario.isInitialized) scenario.close()
        hub.shutdown()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits, through the hub's replies, until [text] is on screen. */
    fun awaitText(text: String, substring: Boolean = false) = awaitMain {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets the app run, through replies that arrive on other threads, until [done]. */
    fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            compose.waitForIdle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /** Starts the app and signs in as the hub's account without MFA, up to the device list. */
    fun signIn() {
        launch()
        type("Usuário", "ana")
        type("Senha", "senha123")
        compose.onNodeWithText("Entrar").performClick()
        awaitText("Recepção")
    }

    companion object {
        // Before the Application starts: its SessionStore needs the keystore.
        @JvmStatic
        @BeforeClass
        fun installKeyStore() = FakeAndroidKeyStore.install()
    }
}
