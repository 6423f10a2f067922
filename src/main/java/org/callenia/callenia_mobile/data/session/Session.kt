package org.callenia.callenia_mobile.data.session

/**
 * A persisted login session. It carries the server base URL, the
 * session-cookie header value, the CSRF token, and the signed-in account's
 * basic identity.
 */
data class Session(
    val baseUrl: String,
    val cookieHeader: String,
    val csrf: String,
    val userId: Int,
    val orgId: Int,
    val username: String,
    val role: String,
    val mustChangePassword: Boolean,
)
