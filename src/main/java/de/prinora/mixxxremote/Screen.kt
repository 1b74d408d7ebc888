package de.prinora.mixxxremote

/**
 * The three top-level "screens" of the app.
 */
enum class Screen {
    /**
     * MixxxRemoteApp maps each value to exactly one screen composable.
     */
    LOGIN,   // The login screen
    HOME,    // The deck screen
    LIBRARY, // The library screen
}
