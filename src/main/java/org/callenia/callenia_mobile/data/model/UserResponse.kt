/*
 * Holds a user record decoded by kotlinx.serialization, mapping snake_case JSON keys to camelCase
 * properties.
 */
package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the last three fields may be absent from the JSON, and they then fall back to their
 * defaults.
 */
@Serializable
data class UserResponse(
    val id: Int,
    @SerialName("org_id") val orgId: Int,
    val username: String,
    val role: String,
    val csrf: String,
    @SerialName("mfa_enabled") val mfaEnabled: Boolean = false,
    @SerialName("session_version") val sessionVersion: Int = 0,
    @SerialName("must_change_password") val mustChangePassword: Boolean = false,
)
