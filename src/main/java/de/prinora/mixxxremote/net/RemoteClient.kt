/*
 * Sends JSON commands by HTTP POST to a single /rcontrol endpoint and turns the replies into
 * tracks, deck state and plain values. Each public method builds a JSONArray body and hands it to
 * post. post runs the blocking request on the IO dispatcher and parses the reply as an array, and
 * the caller then scans that array's objects for the key it needs. A caller gets a session id from
 * login first and passes it to every later command, which wraps it in the envelope ahead of the
 * command object. host and port are read on each request, so changing them redirects the next
 * call.
 */
package de.prinora.mixxxremote.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-over-HTTP client for Mixxx's remote control endpoint.
 *
 * [host] and [port] can be reassigned at runtime.
 *
 * Endpoints:
 *   - login: sends no sessionid; returns the new sessionid.
 *   - session check: sends only a `{"sessionid": "..."}` object.
 *   - all other commands: take an initial `{"sessionid": "..."}` envelope
 *     object followed by the command object.
 */
class RemoteClient(
    var host: String,
    var port: Int,
) {
    /**
     * The URL is rebuilt from the current host and port on every call, so reassigning them takes
     * effect without creating a new client.
     */
    private fun endpoint(): URL = URL("http://$host:$port/rcontrol")

    /**
     * Any exception inside the try, including a reply that JSONArray cannot parse, is rethrown as
     * IOException with the original as cause. A non-2xx status is not itself an error, because its
     * error body is parsed the same way as a success body.
     */
    private suspend fun post(body: JSONArray): JSONArray = withContext(Dispatchers.IO) {
        val connection = endpoint().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Both limits are 5000 ms, so an unreachable host fails after about five seconds of
            // connecting, and a stalled reply fails after five seconds with no data.
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Content-Type", "application/json")

            // use closes the stream after writing, which completes the request body before
            // responseCode is read.
            connection.outputStream.use { out ->
                out.write(body.toString().toByteArray(Charsets.UTF_8))
            }

            // Reading responseCode sends the request and waits for the status line; codes 200
            // through 299 read inputStream, and any other code reads errorStream.
            val code = connection.responseCode
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                // errorStream can be null when the server sent no body, so the ?. chain below
                // falls back to an empty string.
                connection.errorStream
            }
            val text = stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            // A blank or missing body becomes an empty array, so each caller falls through to its
            // empty list, null or false result instead of failing.
            if (text.isBlank()) JSONArray() else JSONArray(text)
        } catch (e: Exception) {
            throw IOException("Could not reach Mixxx at $host:$port", e)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Produces the two-element array [{"sessionid": id}, command], the layout that every command
     * except login and session check uses.
     */
    private fun envelope(sessionId: String, command: JSONObject): JSONArray =
        JSONArray().put(JSONObject().put("sessionid", sessionId)).put(command)

    /** Authenticates and returns the resulting sessionid, or null if none was returned. */
    suspend fun login(password: String): String? {
        // The body is [{"login": {"password": ...}}] and carries no session id.
        val body = JSONArray().put(JSONObject().put("login", JSONObject().put("password", password)))
        val resp = post(body)
        // The first object in the reply that has a sessionid key wins, and any non-object entries
        // are skipped.
        for (i in 0 until resp.length()) {
            val obj = resp.optJSONObject(i) ?: continue
            if (obj.has("sessionid")) return obj.getString("sessionid")
        }
        return null
    }

    /** Returns true if the server echoes the given sessionid back. */
    suspend fun checkAuth(sessionId: String): Boolean {
        val body = JSONArray().put(JSONObject().put("sessionid", sessionId))
        val resp = post(body)
        for (i in 0 until resp.length()) {
            val obj = resp.optJSONObject(i) ?: continue
            // Only an exact echo counts; objects that hold a different id are skipped, and a reply
            // with no match returns false.
            if (obj.optString("sessionid") == sessionId) return true
        }
        return false
    }

    /** Searches the Mixxx library for [query] and returns matching tracks. */
    suspend fun search(sessionId: String, query: String): List<Track> {
        // searchtrack carries the raw query string itself rather than a nested object.
        val body = envelope(sessionId, JSONObject().put("searchtrack", query))
        val resp = post(body)
        val results = mutableListOf<Track>()
        for (i in 0 until resp.length()) {
            val obj = resp.optJSONObject(i) ?: continue
            // Tracks from every object that has a tracklist array are appended in reply order, so
            // two such objects give one combined list.
            val tracks = obj.optJSONArray("tracklist") ?: continue
            for (j in 0 until tracks.length()) {
                // getJSONObject throws JSONException for a non-object entry, and it escapes as
                // JSONException because only post converts errors to IOException.
                val t = tracks.getJSONObject(j)
                results.add(Track(t.optString("id"), t.optString("artist"), t.optString("title")))
            }
        }
        return results
    }

    /** Adds a library track to the AutoDJ queue at [position]. */
    suspend fun addToAutoDJ(sessionId: String, trackId: String, position: String) {
        // position goes through as a string unchanged, while remove and move convert their Int
        // positions with toString, so all three send positions as JSON strings.
        val body = envelope(
            sessionId,
            JSONObject().put(
                "addautodj",
                JSONObject().put("trackid", trackId).put("position", position),
            ),
        )
        // The reply is discarded, so a command the server rejects shows up here only if post
        // throws.
        post(body)
    }

    /** Removes a track at [position] from the AutoDJ queue. */
    suspend fun removeFromAutoDJ(sessionId: String, trackId: String, position: Int) {
        val body = envelope(
            sessionId,
            JSONObject().put(
                "delautodj",
                JSONObject().put("trackid", trackId).put("position", position.toString()),
            ),
        )
        post(body)
    }

    /** Moves a track from [position] to [newPosition] in the AutoDJ queue. */
    suspend fun moveAutoDJTrack(sessionId: String, position: Int, newPosition: Int) {
        val body = envelope(
            sessionId,
            JSONObject().put(
                "moveautotracklist",
                JSONObject().put("position", position.toString()).put("newposition", newPosition.toString()),
            ),
        )
        post(body)
    }

    /** Returns the current AutoDJ tracklist. */
    suspend fun getAutoDJTracklist(sessionId: String): List<AutoDjTrack> {
        // Query commands send the string "true" as their value rather than a JSON boolean.
        val body = envelope(sessionId, JSONObject().put("getautotracklist", "true"))
        val resp = post(body)
        val result = mutableListOf<AutoDjTrack>()
        for (i in 0 until resp.length()) {
            val obj = resp.optJSONObject(i) ?: continue
            val arr = obj.optJSONArray("tracklist") ?: continue
            for (j in 0 until arr.length()) {
                val t = arr.getJSONObject(j)
                result.add(
                    AutoDjTrack(
                        t.optString("id"),
                        t.optString("artist"),
                        t.optString("title"),
                        t.optInt("position"),
                    ),
                )
            }
        }
        return result
    }

    /** Gets the master-output volume. */
    suspend fun getMasterGain(sessionId: String): Double? {
        val body = envelope(sessionId, JSONObject().put("getmastergain", "true"))
        val resp = post(body)
        for (i in 0 until resp.length()) {
            val obj = resp.optJSONObject(i) ?: continue
            // null means that no object in the reply had mastergain, which includes the empty
            // array that post returns for a blank body.
            if (obj.has("mastergain")) return obj.getDouble("mastergain")
        }
        return null
    }

    /** Sets the master-output volume. */
    suspend fun setMasterGain(sessionId: String, value: Double) {
        val body = envelope(
            sessionId,
            JSONObject().put("setmastergain", JSONObject().put("gain", value)),
        )
        post(body)
    }

    /** Gets the crossfader position. */
    suspend fun getCrossfader(sessionId: String): Double? {
        val body = envelope(sessionId, JSONObject().put("getcrossfader", "true"))
        val resp = post(body)
        for (i in 0 until resp.length()) {
            val obj = resp.optJSONObject(i) ?: continue
            // As with master gain, the first crossfader key found wins, and its absence gives null
            // rather than a default position.
            if (obj.has("crossfader")) return obj.getDouble("crossfader")
        }
        return null
    }

    /** Sets the crossfader position. */
    suspend fun setCrossfader(sessionId: String, value: Double) {
        val body = envelope(
            sessionId,
            JSONObject().put("setcrossfader", JSONObject().put("value", value)),
        )
        post(body)
    }

    /** Gets whether AutoDJ is currently enabled. */
    suspend fun getAutoDJEnabled(sessionId: String): Boolean? {
        val body = envelope(sessionId, JSONObject().put("getautodjenabled", "true"))
        val resp = post(body)
        for (i in 0 until resp.length()) {
            val obj = resp.optJSONObject(i) ?: continue
            // The Boolean? return keeps "no answer" (null) separate from "disabled" (false).
            if (obj.has("autodjenabled")) return obj.getBoolean("autodjenabled")
        }
        return null
    }

    /** Enables or disables AutoDJ. */
    suspend fun setAutoDJEnabled(sessionId: String, enabled: Boolean) {
        val body = envelope(
            sessionId,
            JSONObject().put("setautodjenabled", JSONObject().put("enabled", enabled)),
        )
        post(body)
    }

    /** Gets the number of available decks. */
    suspend fun getNumDecks(sessionId: String): Int? {
        val body = envelope(sessionId, JSONObject().put("getnumdecks", "true"))
        val resp = post(body)
        for (i in 0 until resp.length()) {
            val obj = resp.optJSONObject(i) ?: continue
            // getInt throws JSONException if numdecks is present but not numeric, and that
            // exception is not wrapped as IOException.
            if (obj.has("numdecks")) return obj.getInt("numdecks")
        }
        return null
    }

    /** Gets the current state of a deck. */
    suspend fun getDeckState(sessionId: String, deck: Int): DeckState? {
        // deck is sent as a JSON number, unlike the string positions used by the AutoDJ commands.
        val body = envelope(sessionId, JSONObject().put("getdeckstate", JSONObject().put("deck", deck)))
        val resp = post(body)
        for (i in 0 until resp.length()) {
            val obj = resp.optJSONObject(i) ?: continue
            // The presence of playing marks the deck-state object. The other fields default to 0.0
            // or an empty string when absent, so a reply that contains only playing still yields a
            // state.
            if (obj.has("playing")) {
                return DeckState(
                    playing = obj.getBoolean("playing"),
                    position = obj.optDouble("position", 0.0),
                    duration = obj.optDouble("duration", 0.0),
                    elapsed = obj.optDouble("elapsed", 0.0),
                    artist = obj.optString("artist", ""),
                    title = obj.optString("title", ""),
                )
            }
        }
        return null
    }

    /** Plays or pauses a deck. */
    suspend fun setDeckPlaying(sessionId: String, deck: Int, playing: Boolean) {
        val body = envelope(
            sessionId,
            JSONObject().put("setdeckplay", JSONObject().put("deck", deck).put("playing", playing)),
        )
        post(body)
    }

    /** Seeks to a position in a deck. */
    suspend fun setDeckPosition(sessionId: String, deck: Int, position: Double) {
        val body = envelope(
            sessionId,
            JSONObject().put("setdeckposition", JSONObject().put("deck", deck).put("position", position)),
        )
        post(body)
    }

    /** Triggers Cue action on a deck. */
    suspend fun deckCue(sessionId: String, deck: Int) {
        val body = envelope(sessionId, JSONObject().put("deckcue", JSONObject().put("deck", deck)))
        post(body)
    }

    /** Stops a deck. */
    suspend fun deckStop(sessionId: String, deck: Int) {
        val body = envelope(sessionId, JSONObject().put("deckstop", JSONObject().put("deck", deck)))
        post(body)
    }

    /** Loads a track from the Mixxx library onto a deck. */
    suspend fun loadDeck(sessionId: String, trackId: String, deck: Int, play: Boolean) {
        val body = envelope(
            sessionId,
            JSONObject().put("loaddeck", JSONObject().put("trackid", trackId).put("deck", deck).put("play", play)),
        )
        post(body)
    }
}
