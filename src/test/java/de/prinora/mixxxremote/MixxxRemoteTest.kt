/*
 * Drives the app end to end under Robolectric. Each test launches MainActivity against a
 * MixxxStandIn HTTP server on a free local port, acts through the Compose rule by visible text,
 * and checks both the screen and the server's in-memory state. launch writes the address, and
 * optionally a fresh session id, into Prefs before the activity starts, so the app opens either on
 * the login form or logged in. Each wait for an asynchronous result goes through waitFor, which
 * runs the main looper while polling.
 */
package de.prinora.mixxxremote

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.prinora.mixxxremote.data.Prefs
import de.prinora.mixxxremote.stubs.MixxxStandIn
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The app's jobs, each run from MainActivity against the Mixxx stand-in. */
@RunWith(RobolectricTestRunner::class)
class MixxxRemoteTest {
    /**
     * An empty rule starts no activity itself; launch does that through ActivityScenario, and the
     * rule then finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Port 0 lets the server bind any free port, which the app reaches through mixxx.port; logins
     * must send the password given here.
     */
    private val mixxx = MixxxStandIn("secret").start()
    /**
     * This is deck 1 on screen, loaded with Night Drive at 245 s, which is where the 4:05 in the
     * transport tests comes from.
     */
    private val deck = mixxx.decks[0]
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())
    private var app: ActivityScenario<MainActivity>? = null

    // Closing the activity leaves Compose idle for the next test.
    @After fun stop() {
        // app stays null when a test ends before launch, and the ?. then skips the close.
        app?.close()
        mixxx.stop()
    }

    /** Starts the app with the stand-in's address stored and, with [session], logged in. */
    private fun launch(session: Boolean = true) {
        prefs.host = "localhost"
        prefs.port = mixxx.port
        // newSession registers the id on the server directly, so the app starts logged in without
        // using the form.
        if (session) prefs.sessionId = mixxx.newSession()
        // A test that launches twice closes the first activity before the second starts.
        app?.close()
        app = ActivityScenario.launch(MainActivity::class.java)
        // Night Drive is deck 1's title and Skyline heads the AutoDJ queue, so seeing both means
        // the deck state and the queue have arrived.
        if (session) waitFor { shown("Night Drive") && shown("Skyline") }
    }

    // The view model's coroutines resume on the main looper, which the clock runs on here.
    private fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(5000) { ShadowLooper.idleMainLooper(100, MILLISECONDS); condition() }

    /**
     * Fetching nodes instead of asserting lets a missing text give false rather than fail, and
     * substring matching finds text inside longer lines.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches the exact text on exactly one node, so click("Load") never hits "Load & play", but a
     * title shown twice fails.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun type(field: String, text: String) = compose.onNodeWithText(field).performTextReplacement(text)

    /** Sets the n-th slider of the deck screen: position, master gain, crossfader. */
    private fun slide(n: Int, value: Float) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[n]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /** The stand-in's queue is [titles], and the screen shows them in that order as far as it reaches. */
    private fun queueIs(vararg titles: String): Boolean {
        // Collects every text on screen in order and keeps only those that are among titles.
        val onScreen = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }.filter { it in titles }
        // Needing more than two titles on screen stops an empty or barely drawn list from passing,
        // while a cut-off list still passes: with A, B, C, D expected and A, B, C visible,
        // onScreen equals titles.take(3).
        return mixxx.queue.map { it.title } == titles.toList() && onScreen.size > 2 && onScreen == titles.take(onScreen.size)
    }

    /**
     * With a stored password and no session, the form opens filled from prefs, and Login works
     * without typing.
     */
    @Test fun start_fillsLoginFromStoredDetails() {
        prefs.password = "secret"
        launch(session = false)
        compose.onNodeWithText("localhost").assertExists()
        compose.onNodeWithText("${mixxx.port}").assertExists()
        click("Login")
        waitFor { shown("Logout") }
    }

    @Test fun login_opensDecksAndStoresDetails() {
        launch(session = false)
        type("Host", "127.0.0.1")
        type("Password", "secret")
        click("Login")
        waitFor { shown("Night Drive") }
        assertEquals(listOf("127.0.0.1", "secret"), listOf(prefs.host, prefs.password))
        assertNotNull(prefs.sessionId)
    }

    @Test fun login_showsMistakes() {
        launch(session = false)
        // A blank host, a wrong password and a stopped server are tried in turn, and each must
        // give its own message.
        type("Host", " ")
        click("Login")
        waitFor { shown("Bitte Host und Port angeben") }
        type("Host", "localhost")
        type("Password", "wrong")
        click("Login")
        waitFor { shown("Login fehlgeschlagen") }
        mixxx.stop()
        click("Login")
        waitFor { shown("Could not reach Mixxx at localhost:${mixxx.port}") }
        assertNull(prefs.sessionId)
    }

    @Test fun restore_refusedSessionStaysOnLoginAndIsCleared() {
        launch()
        // The stored id is swapped for one the server never issued, which it answers with 401; the
        // second launch must drop it and stay on Login.
        prefs.sessionId = "refused"
        launch(session = false)
        waitFor { prefs.sessionId == null }
        compose.onNodeWithText("Login").assertExists()
    }

    @Test fun logout_returnsToLoginAndStopsPolling() {
        launch()
        click("Logout")
        waitFor { shown("Login") }
        assertNull(prefs.sessionId)
        // One second lets requests already under way finish; after that, the count must not change
        // over three more seconds.
        ShadowLooper.idleMainLooper(1, SECONDS)
        val requests = mixxx.requests
        ShadowLooper.idleMainLooper(3, SECONDS)
        assertEquals(requests, mixxx.requests)
    }

    @Test fun decks_pickDeckAndFollowItWhilePlaying() {
        launch()
        click("Deck 2")
        // Deck 2 holds Deep Current at 312 s, which shows as 5:12.
        waitFor { shown("Deep Current") && shown("0:00 / 5:12  paused") }
        // Set on the server directly; settle advances elapsed on the wall clock, so 0:02 appears
        // after about two real seconds.
        mixxx.decks[1].playing = true
        waitFor { shown("0:02 / 5:12  playing") }
    }

    @Test fun transport_playPauseStopAndCue() {
        launch()
        click("Play")
        waitFor { shown("0:02 / 4:05  playing") }
        // Cue on a playing deck jumps back to the cue point, 0 here, and pauses.
        click("Cue")
        waitFor { shown("0:00 / 4:05  paused") && !deck.playing }
        click("Play")
        waitFor { shown("0:01 / 4:05  playing") }
        click("Pause")
        waitFor { !deck.playing }
        click("Stop")
        // Stop pauses the deck and resets elapsed to 0.
        waitFor { shown("0:00 / 4:05  paused") && deck.elapsed == 0.0 }
    }

    @Test fun seek_setsThePositionOfThePickedDeck() {
        launch()
        slide(0, 500f)
        // 500 on 0..1000 is half the track, and half of 245 s is 122.5 s, shown as 2:02.
        waitFor { shown("2:02 / 4:05") && deck.elapsed == 122.5 }
    }

    @Test fun masterGain_isSet() {
        launch()
        slide(1, 0.5f)
        waitFor { mixxx.masterGain == 0.5 }
    }

    @Test fun crossfader_isSet() {
        launch()
        slide(2, -0.5f)
        waitFor { mixxx.crossfader == -0.5 }
    }

    @Test fun autoDj_switchesOnAndOff() {
        launch()
        // The AutoDJ switch is the only toggleable node, so it is found without a label.
        compose.onNode(isToggleable()).performClick()
        waitFor { mixxx.autoDjEnabled }
        compose.onNode(isToggleable()).performClick()
        waitFor { !mixxx.autoDjEnabled }
    }

    @Test fun autoDjQueue_refreshSelectRemoveAndMove() {
        launch()
        // library[2] is Morning Haze, appended on the server only; the screen shows it after
        // Refresh fetches the queue again.
        mixxx.queue += mixxx.library[2]
        click("Refresh")
        waitFor { queueIs("Skyline", "Night Shift", "Harbour Lights", "Morning Haze") }
        click("Skyline")
        // Each Down moves the selected Skyline one place later and Up one place back, with the
        // selection kept between clicks.
        click("Down")
        waitFor { queueIs("Night Shift", "Skyline", "Harbour Lights", "Morning Haze") }
        click("Down")
        waitFor { queueIs("Night Shift", "Harbour Lights", "Skyline", "Morning Haze") }
        click("Up")
        waitFor { queueIs("Night Shift", "Skyline", "Harbour Lights", "Morning Haze") }
        click("Harbour Lights")
        click("Remove")
        waitFor { queueIs("Night Shift", "Skyline", "Morning Haze") }
    }

    @Test fun autoDjQueue_loadsSelectedTrackOntoDeck() {
        launch()
        click("Skyline")
        click("Load")
        // Skyline lasts 276 s and shows as 4:36; Night Shift lasts 231 s and shows as 3:51.
        waitFor { deck.track?.title == "Skyline" && !deck.playing && shown("0:00 / 4:36  paused") }
        click("Night Shift")
        click("Load & play")
        waitFor { deck.track?.title == "Night Shift" && shown("3:51  playing") }
    }

    /** Opens the library and searches Mixxx's for "bass". */
    private fun searchBass() {
        // "bass" matches Bass Theory's artist name case-insensitively, which finds Deep Current
        // and Low Tide.
        launch()
        click("Library")
        type("Artist or title", "bass")
        click("Search")
        waitFor { shown("Deep Current") && shown("Low Tide") }
    }

    @Test fun library_searchesAndGoesBack() {
        searchBass()
        // A query that matches nothing empties the results, so Low Tide must vanish.
        type("Artist or title", "nothing like it")
        click("Search")
        waitFor { !shown("Low Tide") }
        click("Back")
        waitFor { shown("Logout") }
    }

    @Test fun library_addsSelectedTrackToAutoDj() {
        searchBass()
        click("Low Tide")
        click("AutoDJ top")
        click("Deep Current")
        click("AutoDJ bottom")
        // Low Tide goes to the top and Deep Current to the bottom of the three-track queue, giving
        // five.
        waitFor { mixxx.queue.size == 5 }
        click("Back")
        waitFor { queueIs("Low Tide", "Skyline", "Night Shift", "Harbour Lights", "Deep Current") }
    }

    @Test fun library_loadsSelectedTrackOntoDeck() {
        searchBass()
        click("Low Tide")
        // Loads onto deck 1, the deck picked by default.
        click("Load")
        waitFor { deck.track?.title == "Low Tide" && !deck.playing }
        click("Deep Current")
        click("Load & play")
        waitFor { deck.track?.title == "Deep Current" && deck.playing }
    }
}
