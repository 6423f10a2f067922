package org.callenia.callenia_mobile.data.session

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Default CalleNia Hub URL, used as the fallback server URL until the user
 * changes it.
 */
const val DEFAULT_SERVER_URL: String = "https://hub.callenia.org"

/**
 * Secure, persistent session storage backed by [EncryptedSharedPreferences]:
 * values are encrypted at rest with a [MasterKey].
 *
 * Exposes a [StateFlow] of the current [Session] so callers can react to
 * login/logout.
 */
class SessionStore(context: Context) {

    /**
     * Changing the file name starts from an empty store, so sessions saved under the old name are
     * no longer found.
     */
    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "callenia_session_store",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * This must stay below prefs. Properties initialise in declaration order, and readSession()
     * reads prefs at construction.
     */
    private val _session = MutableStateFlow(readSession())
    val sessionFlow: StateFlow<Session?> = _session

    /**
     * Falls back to the default both when the key is absent and when a null comes back.
     */
    fun getServerBaseUrl(): String = prefs.getString(KEY_BASE_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL

    fun setServerBaseUrl(value: String) {
        prefs.edit().putString(KEY_BASE_URL, value).apply()
    }

    /** The current persisted session, or null when logged out. */
    fun current(): Session? = _session.value

    /** Persists a fresh session and publishes it to [sessionFlow]. */
    fun save(session: Session) {
        // apply() updates the in-memory prefs at once and writes to disk in the background, so
        // current() and readSession() agree immediately. This also overwrites the chosen server
        // URL with the session's.
        prefs.edit()
            .putString(KEY_BASE_URL, session.baseUrl)
            .putString(KEY_COOKIE, session.cookieHeader)
            .putString(KEY_CSRF, session.csrf)
            .putInt(KEY_USER_ID, session.userId)
            .putInt(KEY_ORG_ID, session.orgId)
            .putString(KEY_USERNAME, session.username)
            .putString(KEY_ROLE, session.role)
            .putBoolean(KEY_MUST_CHANGE_PW, session.mustChangePassword)
            .apply()
        _session.value = session
    }

    /** Clears the persisted session (the server base URL is kept). */
    fun clear() {
        // KEY_BASE_URL is deliberately not removed, so the chosen server survives logout.
        prefs.edit()
            .remove(KEY_COOKIE)
            .remove(KEY_CSRF)
            .remove(KEY_USER_ID)
            .remove(KEY_ORG_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_ROLE)
            .remove(KEY_MUST_CHANGE_PW)
            .apply()
        _session.value = null
    }

    /**
     * If any of the four string fields is missing, this returns null, which means logged out.
     * Missing ids read as 0 and a missing flag reads as false.
     */
    private fun readSession(): Session? {
        val cookie = prefs.getString(KEY_COOKIE, null) ?: return null
        val csrf = prefs.getString(KEY_CSRF, null) ?: return null
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        val role = prefs.getString(KEY_ROLE, null) ?: return null
        return Session(
            baseUrl = getServerBaseUrl(),
            cookieHeader = cookie,
            csrf = csrf,
            userId = prefs.getInt(KEY_USER_ID, 0),
            orgId = prefs.getInt(KEY_ORG_ID, 0),
            username = username,
            role = role,
            mustChangePassword = prefs.getBoolean(KEY_MUST_CHANGE_PW, false),
        )
    }

    private companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_COOKIE = "cookie"
        const val KEY_CSRF = "csrf"
        const val KEY_USER_ID = "user_id"
        const val KEY_ORG_ID = "org_id"
        const val KEY_USERNAME = "username"
        const val KEY_ROLE = "role"
        const val KEY_MUST_CHANGE_PW = "must_change_password"
    }
}
