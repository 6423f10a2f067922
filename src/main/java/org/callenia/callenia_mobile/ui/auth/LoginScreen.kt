/*
 * Draws the sign-in form from AuthViewModel's uiState and sends every edit and click straight back
 * to the view model, so the screen holds no state of its own. Each field shows one value from
 * LoginUiState and reports changes through its matching on…Change method. The view model's flags
 * decide whether the MFA and server fields appear and whether the button is busy. Only the Entrar
 * button starts a sign-in, by calling login.
 */
package org.callenia.callenia_mobile.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Tela de login: servidor (em "avançado"), usuário, senha e, quando pedido, o código MFA. */
@Composable
fun LoginScreen(authViewModel: AuthViewModel) {
    // collectAsState turns the StateFlow into Compose state, so each new LoginUiState recomposes
    // the form.
    val state by authViewModel.uiState.collectAsState()

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // imePadding with verticalScroll keeps the lower fields and the button reachable when the
        // on-screen keyboard takes part of the height; spacedBy with CenterVertically centres the
        // group when it fits.
        Column(
            Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("CalleNia", style = MaterialTheme.typography.headlineMedium)
            OutlinedTextField(
                value = state.username,
                onValueChange = authViewModel::onUsernameChange,
                label = { Text("Usuário") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // PasswordVisualTransformation only masks what is drawn; state.password still holds
            // the plain text.
            OutlinedTextField(
                value = state.password,
                onValueChange = authViewModel::onPasswordChange,
                label = { Text("Senha") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            // The MFA field exists only while showMfaField is set; AuthRulesTest shows that flag
            // turning on after a 401 whose body names MFA_required.
            if (state.showMfaField) {
                OutlinedTextField(
                    value = state.mfaCode,
                    onValueChange = authViewModel::onMfaCodeChange,
                    label = { Text("Código MFA") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The server URL field is hidden until toggleAdvanced is pressed, but serverUrl stays
            // in the state while it is hidden.
            if (state.showAdvanced) {
                OutlinedTextField(
                    value = state.serverUrl,
                    onValueChange = authViewModel::onServerUrlChange,
                    label = { Text("Servidor") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            TextButton(onClick = authViewModel::toggleAdvanced) {
                Text(if (state.showAdvanced) "Ocultar opções avançadas" else "Opções avançadas")
            }
            // Shows whatever message the view model set, for example "Erro 502 ao entrar" after a
            // 502 reply, and nothing while error is null.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while loading, so a second tap cannot start another login before the first
            // one ends.
            Button(
                onClick = authViewModel::login,
                enabled = !state.loading,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The 20 dp spinner replaces the label inside the button while a login is running.
                if (state.loading) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("Entrar")
                }
            }
        }
    }
}
