/*
 * Sets the activity's content to one Compose tree, with CalleNiaTheme wrapping CalleNiaNavHost;
 * nothing else is set up here.
 */
package org.callenia.callenia_mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.callenia.callenia_mobile.ui.nav.CalleNiaNavHost
import org.callenia.callenia_mobile.ui.theme.CalleNiaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CalleNiaTheme { CalleNiaNavHost() }
        }
    }
}
