/*
 * Stand-in for Mixxx, the DJ program that the app remote-controls; Mixxx itself is not rebuilt here.
 * It answers POST /rcontrol in the JSON shapes that RemoteClient sends and reads, and computes every
 * answer from the state it holds in memory: a small made-up library, the AutoDJ queue, the mixer and
 * two decks whose elapsed time runs with the clock. Started by the tests, or alone by main(port, password).
 */
package de.prinora.mixxxremote.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LibraryTrack(val id: String, val artist: String, val title: String, val duration: Double) {
    fun json(): JSONObject = JSONObject().put("id", id).put("artist", artist).put("title", title).put("duration", duration)
}

class Deck(var track: LibraryTrack?) {
    var playing = false
    var elapsed = 0.0
    var cue = 0.0
    private var since = System.currentTimeMillis()
    val duration get() = track?.duration ?: 0.0

    /** Moves a playing deck on by the time passed since the last call; it stops at the track's end. */
    fun settle() {
        val now = System.currentTimeMillis()
        if (playing) elapsed = minOf(duration, elapsed + (now - since) / 1000.0)
        if (elapsed >= duration) playing = false
        since = now
    }
}

class MixxxStandIn(private val password: String, port: Int = 0) {
    val library = listOf(
        LibraryTrack("1", "Aurora Lane", "Night Drive", 245.0),
        LibraryTrack("2", "Bass Theory", "Deep Current", 312.0),
        LibraryTrack("3", "Aurora Lane", "Morning Haze", 198.0),
        LibraryTrack("4", "Kilo Echo", "Skyline", 276.0),
        LibraryTrack("5", "Nova Pulse", "Night Shift", 231.0),
        LibraryTrack("6", "Kilo Echo", "Harbour Lights", 204.0),
        LibraryTrack("7", "Bass Theory", "Low Tide", 222.0),
    )
    val decks = listOf(Deck(library[0]), Deck(library[1]))
    val queue = mutableListOf(library[3], library[4], library[5])
    var autoDjEnabled = false
    var masterGain = 1.0
    var crossfader = 0.0
    /** Requests answered so far, for the tests to see when the app stops asking. */
    var requests = 0
    private val sessions = mutableSetOf<String>()
    private val server = HttpServer.create(InetSocketAddress(port), 0)
    val port get() = server.address.port

    init {
        server.createContext("/rcontrol") { exchange ->
            val (status, reply) = synchronized(this) { answer(JSONArray(exchange.requestBody.reader().readText())) }
            val bytes = reply.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun newSession(): String = UUID.randomUUID().toString().also { sessions += it }

    private fun answer(request: JSONArray): Pair<Int, JSONArray> {
        requests++
        val first = request.getJSONObject(0)
        first.optJSONObject("login")?.let {
            val reply = JSONArray()
            if (it.optString("password") == password) reply.put(JSONObject().put("sessionid", newSession()))
            return 200 to reply
        }
        if (first.optString("sessionid") !in sessions) return 401 to JSONArray().put(JSONObject().put("error", "unknown session"))
        // A lone session object is the session check, answered by echoing it.
        val command = request.optJSONObject(1) ?: return 200 to JSONArray().put(first)
        val name = command.keys().next()
        val result = runCatching { run(name, command) }.getOrNull()
            ?: return 400 to JSONArray().put(JSONObject().put("error", "cannot $name"))
        return 200 to JSONArray().put(result)
    }

    /** Carries out one command; null, or a thrown error, where it names nothing that is here. */
    private fun run(name: String, command: JSONObject): JSONObject? {
        val args = command.optJSONObject(name) ?: JSONObject()
        val done = JSONObject()
        val picked = library.find { it.id == args.optString("trackid") }
        val deck = decks.getOrNull(args.optInt("deck") - 1)?.apply { settle() }
        when (name) {
            "searchtrack" -> {
                val query = command.getString(name)
                val found = library.filter { it.artist.contains(query, true) || it.title.contains(query, true) }
                return JSONObject().put("tracklist", JSONArray(found.map { it.json() }))
            }
            "getautotracklist" ->
                return JSONObject().put("tracklist", JSONArray(queue.mapIndexed { i, t -> t.json().put("position", i + 1) }))
            "addautodj" -> when (args.getString("position")) {
                "top" -> queue.add(0, picked!!)
                "bottom" -> queue.add(picked!!)
                else -> return null
            }
            "delautodj" -> {
                val index = args.getString("position").toInt() - 1
                if (queue[index] != picked) return null
                queue.removeAt(index)
            }
            "moveautotracklist" -> {
                val to = args.getString("newposition").toInt() - 1
                queue[to] // throws for a position outside the queue, before anything moves
                queue.add(to, queue.removeAt(args.getString("position").toInt() - 1))
            }
            "getautodjenabled" -> return done.put("autodjenabled", autoDjEnabled)
            "setautodjenabled" -> autoDjEnabled = args.getBoolean("enabled")
            "getmastergain" -> return done.put("mastergain", masterGain)
            "setmastergain" -> masterGain = args.getDouble("gain")
            "getcrossfader" -> return done.put("crossfader", crossfader)
            "setcrossfader" -> crossfader = args.getDouble("value")
            "getnumdecks" -> return done.put("numdecks", decks.size)
            "loaddeck" -> deck!!.apply {
                track = picked!!
                elapsed = 0.0
                cue = 0.0
                playing = args.getBoolean("play")
            }
            "getdeckstate" -> return done.put("playing", deck!!.playing)
                .put("position", if (deck.duration > 0) deck.elapsed / deck.duration else 0.0)
                .put("duration", deck.duration).put("elapsed", deck.elapsed)
                .put("artist", deck.track?.artist.orEmpty()).put("title", deck.track?.title.orEmpty())
            "setdeckplay" -> deck!!.playing = args.getBoolean("playing")
            "setdeckposition" -> deck!!.elapsed = args.getDouble("position").coerceIn(0.0, 1.0) * deck.duration
            "deckcue" -> deck!!.apply {
                if (playing) elapsed = cue else cue = elapsed
                playing = false
            }
            "deckstop" -> deck!!.apply {
                playing = false
                elapsed = 0.0
            }
            else -> return null
        }
        return done
    }
}

fun main(args: Array<String>) {
    val standIn = MixxxStandIn(args.getOrElse(1) { "mixxx" }, args.getOrNull(0)?.toInt() ?: 8080).start()
    println("Mixxx stand-in on port ${standIn.port}")
}
