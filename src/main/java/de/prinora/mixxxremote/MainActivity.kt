/*
 * Starts the app by building a view model backed by Prefs through a factory, then lets one
 * composable pick the login, deck or library screen from the view model's screen value. Navigation
 * therefore works by changing that value, not by starting new activities.
 */
package de.prinora.mixxxremote

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.prinora.mixxxremote.data.Prefs
import de.prinora.mixxxremote.ui.DeckScreen
import de.prinora.mixxxremote.ui.LibraryScreen
import de.prinora.mixxxremote.ui.LoginScreen

/**
 * Top-level screen router. Reads [MixxxRemoteViewModel.screen] and renders the
 * matching screen.
 */
@Composable
fun MixxxRemoteApp(vm: MixxxRemoteViewModel) {
    // Every Screen constant needs a branch here, so a new enum value must also be added to this
    // when.
    when (vm.screen) {
        Screen.LOGIN -> LoginScreen(vm)
        Screen.HOME -> DeckScreen(vm)
        Screen.LIBRARY -> LibraryScreen(vm)
    }
}

/** The launcher activity: creates [Prefs] and the view model and shows [MixxxRemoteApp]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = Prefs(applicationContext)
        val factory = viewModelFactory { initializer { MixxxRemoteViewModel(prefs) } }
        // ViewModelProvider scoped to this activity returns the stored instance after a
        // configuration change, so the initializer runs only when no instance exists yet.
        val vm = ViewModelProvider(this, factory)[MixxxRemoteViewModel::class.java]
        setContent { MaterialTheme { MixxxRemoteApp(vm) } }
    }
}
