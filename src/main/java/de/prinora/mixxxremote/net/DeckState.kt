/*
 * Immutable snapshot of one deck's playback, with artist and title defaulting empty.
 */
package de.prinora.mixxxremote.net

data class DeckState(
    val playing: Boolean,
    val position: Double,
    val duration: Double,
    val elapsed: Double,
    val artist: String = "",
    val title: String = "",
)
