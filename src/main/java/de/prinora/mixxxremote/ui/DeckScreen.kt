/*
 * Draws the deck control screen from state held in MixxxRemoteViewModel and turns each button,
 * slider and switch change into a call on it, so this screen never talks to Mixxx itself. The deck
 * chips, transport, mixer and AutoDJ controls share one LazyColumn item, and trackTableItems adds
 * the AutoDJ queue after it, so the whole screen scrolls as one list. The only local state is the
 * seek value. Together with vm.deckSeeking, it lets a drag show its own value instead of the
 * polled deck position until the drag is committed.
 */
package de.prinora.mixxxremote.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.prinora.mixxxremote.MixxxRemoteViewModel

/**
 * The picked deck with its transport and position, the mixer, AutoDJ and its queue.
 */
@Composable
fun DeckScreen(vm: MixxxRemoteViewModel) {
    val deck = vm.deckState
    // The position in thousandths of the track while the slider is dragged.
    var seek by remember { mutableFloatStateOf(0f) }
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // One chip per deck, numbered from 1 to numDecks, so two decks give "Deck 1" and
                // "Deck 2"; the chip whose number equals selectedDeck is drawn selected.
                for (d in 1..vm.numDecks) {
                    FilterChip(d == vm.selectedDeck, { vm.selectDeck(d) }, { Text("Deck $d") })
                    Spacer(Modifier.width(4.dp))
                }
                // The weighted spacer takes the leftover width and pushes Library and Logout to
                // the right end of the row.
                Spacer(Modifier.weight(1f))
                TextButton(vm::showLibrary) { Text("Library") }
                TextButton(vm::logout) { Text("Logout") }
            }
            Text(deck.artist)
            Text(deck.title)
            // For example, 122.5 s elapsed of a 245 s track reads "2:02 / 4:05  paused" while the
            // deck is stopped.
            Text("${clock(deck.elapsed)} / ${clock(deck.duration)}  ${if (deck.playing) "playing" else "paused"}")
            // The slider runs on 0..1000 while deck.position is a fraction of the track, so 0.5
            // shows as 500. The first change sets deckSeeking so the polled position cannot pull
            // the thumb back mid-drag, and the flag is cleared only after onSeekCommit has been
            // handed the final value.
            Slider(
                if (vm.deckSeeking) seek else deck.position.toFloat() * 1000f,
                { vm.deckSeeking = true; seek = it },
                valueRange = 0f..1000f,
                onValueChangeFinished = { vm.onSeekCommit(seek.toDouble()); vm.deckSeeking = false },
            )
            Row {
                // The label and the value sent come from the same deck.playing read, so a click
                // always asks for the opposite of what is shown.
                Button({ vm.setDeckPlaying(!deck.playing) }) { Text(if (deck.playing) "Pause" else "Play") }
                Button(vm::deckStop, Modifier.padding(horizontal = 4.dp)) { Text("Stop") }
                Button(vm::deckCue) { Text("Cue") }
            }
            Text("Master gain")
            // Uses Slider's default 0..1 range and sends every change at once, unlike the seek
            // slider, which waits for the drag to end.
            Slider(vm.masterGain.toFloat(), { vm.updateMasterGain(it.toDouble()) })
            Text("Crossfader")
            // The crossfader spans -1..1, so the middle of the track is 0.
            Slider(vm.crossfader.toFloat(), { vm.updateCrossfader(it.toDouble()) }, valueRange = -1f..1f)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("AutoDJ", Modifier.weight(1f))
                Switch(vm.autoDjEnabled, vm::updateAutoDjEnabled)
            }
            Row {
                // Remove, Up and Down act on vm.selectedAutoDjTrack, which is set by tapping a
                // queue row below; Up passes true and Down passes false.
                OutlinedButton(vm::refreshAutoDjQueue) { Text("Refresh") }
                TextButton(vm::removeSelectedAutoDjTrack) { Text("Remove") }
                TextButton({ vm.moveSelectedAutoDjTrack(true) }) { Text("Up") }
                TextButton({ vm.moveSelectedAutoDjTrack(false) }) { Text("Down") }
            }
            Row {
                // Both buttons load the selected queue track; only the play flag differs, with
                // false for Load and true for Load & play.
                TextButton({ vm.loadSelectedAutoDjTrackToDeck(false) }) { Text("Load") }
                TextButton({ vm.loadSelectedAutoDjTrackToDeck(true) }) { Text("Load & play") }
            }
            ErrorMessage(vm)
        }
        // Tapping a queue row stores that track as selectedAutoDjTrack; each row gets its artist
        // and title through the two lambdas.
        trackTableItems(vm.autoDjQueue, vm.selectedAutoDjTrack, { vm.selectedAutoDjTrack = it }, { it.artist }, { it.title })
    }
}

/** Seconds as minutes:seconds, 75.4 as 1:15. */
private fun clock(seconds: Double) = "%d:%02d".format(seconds.toInt() / 60, seconds.toInt() % 60)
