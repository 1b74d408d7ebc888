/*
 * Immutable record of an Auto DJ track's id, artist, title and position.
 */
package de.prinora.mixxxremote.net

data class AutoDjTrack(
    val id: String,
    val artist: String,
    val title: String,
    val position: Int,
)
