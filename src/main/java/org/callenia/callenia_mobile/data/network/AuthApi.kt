package org.callenia.callenia_mobile.data.network

import org.callenia.callenia_mobile.data.model.LoginRequest
import org.callenia.callenia_mobile.data.model.UserResponse
import org.callenia.callenia_mobile.data.session.Session
import org.callenia.callenia_mobile.data.session.SessionStore

private const val COOKIE_NAME = "callenia_session"

/**
 * Web-user auth against `/api/auth`: username + password (+ optional MFA code)
 * login that establishes a cookie-backed web session, and `logout` to drop it.
 */
class AuthApi(
    private val http: CalleNiaHttpClient,
    private val sessionStore: SessionStore,
) {

    /**
     * Sign in and persist a [Session] when the server sets the session cookie.
     * Returns the decoded user body.
     *
     * @throws ApiException on a non-2xx response
     */
    suspend fun login(username: String, password: String, mfaCode: String?): UserResponse {
        val body = http.json.encodeToString(
            LoginRequest.serializer(), LoginRequest(username, password, mfaCode),
        )
        val resp = http.postJson("/api/auth/login", body)

        // Only the first matching cookie is kept, cut to its name=value pair, e.g.
        // "callenia_session=abc; Path=/; HttpOnly" becomes "callenia_session=abc". The trailing
        // '=' in the prefix stops longer cookie names that start with the same text from matching.
        val sessionCookie = resp.headers("Set-Cookie")
            .firstOrNull { it.startsWith("$COOKIE_NAME=") }
            ?.substringBefore(';')

        // The body is read before anything is saved, so a failing response throws and leaves the
        // stored session untouched.
        val user = http.json.decodeFromString(
            UserResponse.serializer(),
            http.bodyOrThrow(resp),
        )
        // With no session cookie, the user is still returned but nothing is persisted.
        if (sessionCookie != null) {
            sessionStore.save(
                Session(
                    baseUrl = sessionStore.getServerBaseUrl(),
                    cookieHeader = sessionCookie,
                    csrf = user.csrf,
                    userId = user.id,
                    orgId = user.orgId,
                    username = user.username,
                    role = user.role,
                    mustChangePassword = user.mustChangePassword,
                ),
            )
        }
        return user
    }

    /**
     * Re-sync user/org info for the persisted session. Does NOT clear the
     * session on failure — the caller decides that policy.
     */
    suspend fun me(): UserResponse {
        val resp = http.get("/api/auth/me")
        val user = http.json.decodeFromString(
            UserResponse.serializer(),
            http.bodyOrThrow(resp),
        )
        // Nothing is saved when no session is stored.
        sessionStore.current()?.let { current ->
            sessionStore.save(
                current.copy(
                    csrf = user.csrf,
                    orgId = user.orgId,
                    role = user.role,
                    mustChangePassword = user.mustChangePassword,
                ),
            )
        }
        return user
    }

    /** Server-side logout; always drops the local session. */
    suspend fun logout() {
        try {
            http.postJson("/api/auth/logout", "{}").close()
        } finally {
            // Runs even if the request throws, and that exception still reaches the caller.
            sessionStore.clear()
        }
    }
}
