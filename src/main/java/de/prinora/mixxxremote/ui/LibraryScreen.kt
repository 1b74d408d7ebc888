/*
 * Builds the library search screen from MixxxRemoteViewModel state. The query field writes
 * searchQuery on each keystroke, Search calls vm.search, and tapping a row in the result list
 * stores it as selectedSearchTrack. The AutoDJ and load buttons then act on that stored selection.
 */
package de.prinora.mixxxremote.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.prinora.mixxxremote.MixxxRemoteViewModel

/**
 * Searches the Mixxx library; the selected result goes to the AutoDJ queue or onto the picked deck.
 */
@Composable
fun LibraryScreen(vm: MixxxRemoteViewModel) {
    LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    vm.searchQuery, { vm.searchQuery = it }, Modifier.weight(1f),
                    label = { Text("Artist or title") }, singleLine = true,
                )
                // The button is disabled while vm.searching is true, and the same flag swaps its
                // label, so this button cannot start a second search until the flag is cleared.
                Button(vm::search, Modifier.padding(start = 4.dp), enabled = !vm.searching) {
                    Text(if (vm.searching) "Searching…" else "Search")
                }
            }
            Row {
                // The position is passed as the string "top" or "bottom".
                TextButton({ vm.addSelectedSearchTrackToAutoDj("top") }) { Text("AutoDJ top") }
                TextButton({ vm.addSelectedSearchTrackToAutoDj("bottom") }) { Text("AutoDJ bottom") }
                TextButton(vm::showHome) { Text("Back") }
            }
            Row {
                // Load passes false and Load & play passes true to the same call for the selected
                // result.
                TextButton({ vm.loadSelectedSearchTrackToDeck(false) }) { Text("Load") }
                TextButton({ vm.loadSelectedSearchTrackToDeck(true) }) { Text("Load & play") }
            }
            ErrorMessage(vm)
        }
        // The result rows follow the control item; tapping one sets selectedSearchTrack.
        trackTableItems(vm.searchResults, vm.selectedSearchTrack, { vm.selectedSearchTrack = it }, { it.artist }, { it.title })
    }
}
