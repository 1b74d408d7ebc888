/*
 * Builds a two-column track list inside a lazy list: one header item, then one item per element,
 * with the artist and title text taken from the functions the caller supplies. Selection is not
 * stored here. The caller passes the selected element and receives clicks through the callback, so
 * the highlight changes only once the caller passes a new selected value.
 */
package de.prinora.mixxxremote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Adds track-list rows to a [androidx.compose.foundation.lazy.LazyColumn]:
 * a header row followed by one selectable row per track. Clicking anywhere
 * in a row reports that track through [onSelect].
 */
fun <T> LazyListScope.trackTableItems(
    items: List<T>,
    selected: T?,
    onSelect: (T) -> Unit,
    artist: (T) -> String,
    title: (T) -> String,
) {
    item {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 8.dp, vertical = 6.dp),
        ) {
            // The blank header cell holds space at the start of the header, where each row shows
            // its radio button.
            Text("", modifier = Modifier.weight(0.1f))
            Text("Artist", modifier = Modifier.weight(1f))
            Text("Title", modifier = Modifier.weight(1f))
        }
    }
    items(items) { track ->
        val isSelected = track == selected
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = isSelected, onClick = { onSelect(track) })
                .background(
                    if (isSelected) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surface,
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
        ) {
            // The button and both text cells also call onSelect, so a tap on any of them reports
            // the same track as a tap elsewhere in the row.
            RadioButton(
                selected = isSelected,
                onClick = { onSelect(track) },
            )
            Text(artist(track), modifier = Modifier.weight(1f).clickable { onSelect(track) })
            Text(title(track), modifier = Modifier.weight(1f).clickable { onSelect(track) })
        }
    }
}
