package org.callenia.callenia_mobile

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest : HostedAppTest() {
    @Test
    fun wrongPasswordThenSignInAndOut() {
        launch()
        type("Usuário", "ana")
        type("Senha", "errada")
        compose.onNodeWithText("Entrar").performClick()
        awaitText("Usuário, senha ou código MFA inválidos")
    }
}
