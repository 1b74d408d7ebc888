package de.prinora.mixxxremote

import androidx.compose.runtime.Composable
import de.prinora.mixxxremote.ui.DeckScreen
import de.prinora.mixxxremote.ui.LibraryScreen
import de.prinora.mixxxremote.ui.LoginScreen

/**
 * Top-level screen router. Reads [MixxxRemoteViewModel.screen] and renders the
 * matching screen.
 */
@Composable
fun MixxxRemoteApp(vm: MixxxRemoteViewModel) {
    // A new Screen value needs its own branch here; every screen receives the same view model.
    when (vm.screen) {
        Screen.LOGIN -> LoginScreen(vm)
        Screen.HOME -> DeckScreen(vm)
        Screen.LIBRARY -> LibraryScreen(vm)
    }
}
