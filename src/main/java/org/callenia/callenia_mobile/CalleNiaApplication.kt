package org.callenia.callenia_mobile

import android.app.Application
import org.callenia.callenia_mobile.data.network.CalleNiaHttpClient
import org.callenia.callenia_mobile.data.session.SessionStore

/** Holds the one session store and HTTP client that every screen and view model uses. */
class CalleNiaApplication : Application() {
    lateinit var sessionStore: SessionStore
        private set
    lateinit var httpClient: CalleNiaHttpClient
        private set

    override fun onCreate() {
        super.onCreate()
        sessionStore = SessionStore(this)
        httpClient = CalleNiaHttpClient(sessionStore)
    }
}
