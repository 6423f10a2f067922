/*
 * Immutable snapshot of the login form, its visibility toggles, loading flag and current error
 * message.
 */
package org.callenia.callenia_mobile.ui.auth

data class LoginUiState(
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val mfaCode: String = "",
    val showMfaField: Boolean = false,
    val showAdvanced: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
)
