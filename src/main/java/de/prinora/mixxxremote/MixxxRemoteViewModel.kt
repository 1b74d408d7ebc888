/*
 * Holds the screen state of a remote control and forwards user actions to a RemoteClient under a
 * session id. A stored session is checked in init, and a fresh login also leads to enterHome,
 * which loads every value once and then polls the selected deck's state each second. Most actions
 * go through withSession, which launches a coroutine only while a session id is set and reports
 * any failure in errorMessage. Several setters change the local state first and then send it, so
 * the UI moves at once. logout and onCleared cancel the polling job.
 */
package de.prinora.mixxxremote

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.prinora.mixxxremote.data.Prefs
import de.prinora.mixxxremote.net.AutoDjTrack
import de.prinora.mixxxremote.net.DeckState
import de.prinora.mixxxremote.net.RemoteClient
import de.prinora.mixxxremote.net.Track

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MixxxRemoteViewModel(private val prefs: Prefs) : ViewModel() {

    var screen by mutableStateOf(Screen.LOGIN)
        private set

    // Login
    var hostInput by mutableStateOf(prefs.host)
    /**
     * A stored port of 0 counts as unset, so the field shows 8080.
     */
    var portInput by mutableStateOf(if (prefs.port != 0) prefs.port.toString() else "8080")
    var passwordInput by mutableStateOf(prefs.password)
    var connecting by mutableStateOf(false)
    var errorMessage by mutableStateOf<String?>(null)

    // State
    var numDecks by mutableStateOf(1)
    var selectedDeck by mutableStateOf(1)
    var deckState by mutableStateOf(DeckState(false, 0.0, 0.0, 0.0))
    /**
     * While true, the poll loop skips its fetch, so a seek bar being dragged is not overwritten by
     * the deck's reported position.
     */
    var deckSeeking by mutableStateOf(false)
    var masterGain by mutableStateOf(1.0)
    var crossfader by mutableStateOf(0.0)
    var autoDjEnabled by mutableStateOf(false)
    var autoDjQueue by mutableStateOf<List<AutoDjTrack>>(emptyList())
    var selectedAutoDjTrack by mutableStateOf<AutoDjTrack?>(null)
    var searchQuery by mutableStateOf("")
    var searchResults by mutableStateOf<List<Track>>(emptyList())
    var selectedSearchTrack by mutableStateOf<Track?>(null)
    var searching by mutableStateOf(false)

    /**
     * Built from the stored host and port so that init can check a saved session before any login;
     * login replaces it.
     */
    private var client = RemoteClient(prefs.host, prefs.port.takeIf { it != 0 } ?: 8080)
    private var sessionId: String? = null
    private var pollJob: Job? = null

    init {
        val storedSession = prefs.sessionId
        // Restoring needs both a non-blank host and a saved session; otherwise the screen stays at
        // LOGIN.
        if (prefs.host.isNotBlank() && storedSession != null) {
            sessionId = storedSession
            viewModelScope.launch {
                connecting = true
                // A thrown error counts as a failed check, which clears the stored session.
                val ok = runCatching { client.checkAuth(storedSession) }.getOrDefault(false)
                connecting = false
                if (ok) enterHome() else prefs.clearSession()
            }
        }
    }

    fun login() {
        // A port such as "80a" gives null and stops here with the error message.
        val port = portInput.toIntOrNull()
        if (hostInput.isBlank() || port == null) {
            errorMessage = "Bitte Host und Port angeben"
            return
        }
        // The client is replaced before the request, so later calls use the entered host and port
        // even if this login fails.
        client = RemoteClient(hostInput, port)
        viewModelScope.launch {
            connecting = true
            errorMessage = null
            val result = runCatching { client.login(passwordInput) }
            connecting = false
            val newSession = result.getOrNull()
            if (newSession == null) {
                // The exception's message is shown when there is one, else the fallback text.
                errorMessage = result.exceptionOrNull()?.message ?: "Login fehlgeschlagen"
                return@launch
            }
            sessionId = newSession
            // Credentials and session are stored only after a successful login.
            prefs.host = hostInput
            prefs.port = port
            prefs.password = passwordInput
            prefs.sessionId = newSession
            enterHome()
        }
    }

    fun logout() {
        stopPolling()
        sessionId = null
        prefs.clearSession()
        screen = Screen.LOGIN
    }

    fun showHome() { screen = Screen.HOME; refreshAll(); startPolling() }

    /**
     * Clears earlier results and selection so the library opens empty.
     */
    fun showLibrary() { screen = Screen.LIBRARY; searchResults = emptyList(); selectedSearchTrack = null }

    private fun enterHome() { screen = Screen.HOME; refreshAll(); startPolling() }

    /** Run [block] with the session id, surfacing any failure as [errorMessage]. */
    private fun withSession(block: suspend (String) -> Unit) {
        // Without a session the action is dropped without any message.
        val sid = sessionId ?: return
        viewModelScope.launch { runCatching { block(sid) }.onFailure { errorMessage = it.message } }
    }

    /**
     * A getter that returns null leaves its value unchanged. Because all calls share one
     * coroutine, an exception skips the calls after it.
     */
    private fun refreshAll() = withSession { sid ->
        client.getNumDecks(sid)?.let { numDecks = it }
        client.getMasterGain(sid)?.let { masterGain = it }
        client.getCrossfader(sid)?.let { crossfader = it }
        client.getAutoDJEnabled(sid)?.let { autoDjEnabled = it }
        autoDjQueue = client.getAutoDJTracklist(sid)
        client.getDeckState(sid, selectedDeck)?.let { deckState = it }
    }

    fun refreshAutoDjQueue() = withSession { sid -> autoDjQueue = client.getAutoDJTracklist(sid) }

    private fun startPolling() {
        stopPolling()
        // The loop runs until cancelled. Each pass first waits one second, so the first fetch
        // comes a second after start.
        pollJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                if (screen != Screen.HOME) continue
                val sid = sessionId ?: continue
                if (deckSeeking) continue
                // Poll errors are swallowed here rather than shown in errorMessage.
                runCatching { client.getDeckState(sid, selectedDeck) }.getOrNull()?.let { deckState = it }
            }
        }
    }

    /**
     * Called by startPolling so that at most one loop runs at a time.
     */
    private fun stopPolling() { pollJob?.cancel(); pollJob = null }

    // Transport / deck
    fun selectDeck(deck: Int) {
        // Set before the fetch so the poll loop already reads the new deck.
        selectedDeck = deck
        withSession { sid -> client.getDeckState(sid, deck)?.let { deckState = it } }
    }

    fun setDeckPlaying(playing: Boolean) {
        // The local state changes before the request and is not reverted if sending fails.
        deckState = deckState.copy(playing = playing)
        withSession { sid -> client.setDeckPlaying(sid, selectedDeck, playing) }
    }

    fun deckStop() {
        deckState = deckState.copy(playing = false)
        withSession { sid -> client.deckStop(sid, selectedDeck) }
    }

    fun deckCue() = withSession { sid -> client.deckCue(sid, selectedDeck) }

    /** Sends the seek position, given in thousandths of the track, to the selected deck. */
    fun onSeekCommit(fractionTimesThousand: Double) {
        // For example 250.0 is sent as 0.25.
        withSession { sid -> client.setDeckPosition(sid, selectedDeck, fractionTimesThousand / 1000.0) }
    }

    fun updateMasterGain(v: Double) { masterGain = v; withSession { sid -> client.setMasterGain(sid, v) } }

    fun updateCrossfader(v: Double) { crossfader = v; withSession { sid -> client.setCrossfader(sid, v) } }

    // AutoDJ
    fun updateAutoDjEnabled(enabled: Boolean) {
        autoDjEnabled = enabled
        withSession { sid -> client.setAutoDJEnabled(sid, enabled) }
    }

    fun removeSelectedAutoDjTrack() {
        val t = selectedAutoDjTrack ?: return
        withSession { sid ->
            client.removeFromAutoDJ(sid, t.id, t.position)
            selectedAutoDjTrack = null
            autoDjQueue = client.getAutoDJTracklist(sid)
        }
    }

    fun moveSelectedAutoDjTrack(up: Boolean) {
        val t = selectedAutoDjTrack ?: return
        // Moving up lowers the position by one, e.g. 3 becomes 2; no bounds are checked here.
        val newPos = if (up) t.position - 1 else t.position + 1
        withSession { sid ->
            client.moveAutoDJTrack(sid, t.position, newPos)
            autoDjQueue = client.getAutoDJTracklist(sid)
            // The selection follows the moved track to its new position.
            selectedAutoDjTrack = autoDjQueue.find { it.id == t.id && it.position == newPos }
        }
    }

    fun loadSelectedAutoDjTrackToDeck(play: Boolean) {
        val t = selectedAutoDjTrack ?: return
        withSession { sid -> client.loadDeck(sid, t.id, selectedDeck, play) }
    }

    // Library
    fun search() {
        // The query is read at call time, so later typing does not change this request.
        val text = searchQuery
        withSession { sid ->
            searching = true
            // A failed search yields an empty list instead of an error message.
            searchResults = runCatching { client.search(sid, text) }.getOrDefault(emptyList())
            searching = false
        }
    }

    fun addSelectedSearchTrackToAutoDj(position: String) {
        val t = selectedSearchTrack ?: return
        withSession { sid -> client.addToAutoDJ(sid, t.id, position) }
    }

    fun loadSelectedSearchTrackToDeck(play: Boolean) {
        val t = selectedSearchTrack ?: return
        withSession { sid -> client.loadDeck(sid, t.id, selectedDeck, play) }
    }

    /**
     * Stops the poll loop when the ViewModel is cleared.
     */
    override fun onCleared() { stopPolling(); super.onCleared() }
}
