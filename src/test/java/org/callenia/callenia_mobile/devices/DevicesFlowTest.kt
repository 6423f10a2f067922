package org.callenia.callenia_mobile.devices

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.callenia.callenia_mobile.HostedAppTest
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
        compose.onNodeWithText("SO: darwin · offline").assertExists()
        compose.onNodeWithText("Terminal").assertDoesNotExist()
        compose.onNodeWithText("Arquivos").assertDoesNotExist()
    }
}
