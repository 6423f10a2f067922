/*
 * Serializable login credentials; the optional MFA code is serialized under the key mfa_code.
 */
package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val username: String,
    val password: String,
    @SerialName("mfa_code") val mfaCode: String? = null,
)
