/*
 * Immutable track value whose equality compares id, artist and title together.
 */
package de.prinora.mixxxremote.net

data class Track(
    val id: String,
    val artist: String,
    val title: String,
)
