/*
 * Drives the login screen: it holds the form in one LoginUiState flow, validates input, saves the
 * server URL and calls AuthApi for login, logout and session checks. Form edits replace single
 * fields through copy-updates on that flow. login() reads a snapshot of the state, then runs the
 * request in viewModelScope and reports loading, MFA and error outcomes back into the same flow.
 * Session presence is read from the application's session store, which bootstrap() may clear.
 */
package org.callenia.callenia_mobile.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callenia.callenia_mobile.CalleNiaApplication
import org.callenia.callenia_mobile.data.network.ApiException
import org.callenia.callenia_mobile.data.network.AuthApi
import org.callenia.callenia_mobile.data.session.Session

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val app: CalleNiaApplication get() = getApplication()
    /**
     * Shares the application's HTTP client and session store, so session changes made here are
     * seen app-wide.
     */
    private val authApi = AuthApi(app.httpClient, app.sessionStore)

    /**
     * Seeded once from the stored base URL; later edits live only in this state until login()
     * saves them.
     */
    private val _uiState = MutableStateFlow(LoginUiState(serverUrl = app.sessionStore.getServerBaseUrl()))
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /** Expose a read-only view of the current session for gating. */
    val sessionFlow: StateFlow<Session?> = app.sessionStore.sessionFlow

    // ── Bootstrapping ───────────────────────────────────────────────────────

    /** Validates the stored session against the server. */
    fun bootstrap() {
        // Without a stored session there is nothing to validate, so no request is made.
        if (app.sessionStore.current() == null) return
        viewModelScope.launch {
            try {
                authApi.me()
            } catch (e: ApiException) {
                // Only 401 or 403 clears the session; other status codes and network failures
                // leave it in place.
                if (e.code == 401 || e.code == 403) {
                    app.sessionStore.clear()
                }
            } catch (e: Exception) {
                // Network error on bootstrap — keep local session.
            }
        }
    }

    // ── Form field updates ──────────────────────────────────────────────────

    fun onServerUrlChange(v: String) = _uiState.update { it.copy(serverUrl = v) }
    fun onUsernameChange(v: String) = _uiState.update { it.copy(username = v) }
    fun onPasswordChange(v: String) = _uiState.update { it.copy(password = v) }
    fun onMfaCodeChange(v: String) = _uiState.update { it.copy(mfaCode = v) }
    fun toggleAdvanced() = _uiState.update { it.copy(showAdvanced = !it.showAdvanced) }

    // ── Login ───────────────────────────────────────────────────────────────

    fun login() {
        val ui = _uiState.value
        // Checked before any network call or loading flag, so a blank field fails at once.
        if (ui.username.isBlank() || ui.password.isBlank()) {
            _uiState.update { it.copy(error = "Usuário e senha são obrigatórios") }
            return
        }

        // Persist the server URL before calling the API.
        app.sessionStore.setServerBaseUrl(ui.serverUrl.trim().trimEnd('/').ifBlank { app.sessionStore.getServerBaseUrl() })

        _uiState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                // Username is trimmed but the password is sent exactly as typed; a blank MFA code
                // is sent as null.
                authApi.login(
                    username = ui.username.trim(),
                    password = ui.password,
                    mfaCode = ui.mfaCode.trim().takeIf { it.isNotBlank() },
                )
                _uiState.update { it.copy(loading = false, error = null) }
            } catch (e: ApiException) {
                // E.g. a 401 whose body mentions "MFA" reveals the code field; it is never hidden
                // again.
                val mfaRequired = e.code == 401 && e.rawBody.contains("mfa", ignoreCase = true)
                _uiState.update {
                    it.copy(
                        loading = false,
                        showMfaField = it.showMfaField || mfaRequired,
                        error = friendlyError(e),
                    )
                }
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false, error = "Falha de conexão: ${e.message}") }
            }
        }
    }

    // ── Logout ──────────────────────────────────────────────────────────────

    fun logout() {
        viewModelScope.launch {
            // Failures are ignored and the UI state is not touched.
            try { authApi.logout() } catch (e: Exception) {}
        }
    }

    /**
     * E.g. 500 gives "Erro 500 ao entrar".
     */
    private fun friendlyError(e: ApiException): String = when (e.code) {
        401 -> "Usuário, senha ou código MFA inválidos"
        429 -> "Muitas tentativas — aguarde antes de tentar de novo"
        else -> "Erro ${e.code} ao entrar"
    }
}
