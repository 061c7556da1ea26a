// A stand-in for the LRCLIB lyric search service (lrclib.net), for tests and tries on a machine without network.
// It is not the real service: it answers only `GET <base>/search?track_name=..&artist_name=..`, and its catalogue is a
// folder of .lrc files on this machine, read anew on each request.
//
// The rule for what a file holds:
//  - trackName is the file's `[ti:...]` tag and artistName its `[ar:...]` tag; a file without such a tag takes the
//    missing one from its name "Artist - Title.lrc" (split at the first " - "; a name without " - " is all title,
//    with an empty artist).
//  - syncedLyrics is the file's lines that start with a time tag such as `[00:12.34]`, in file order, joined by "\n".
//    A file with no such line that has text after its time tags is instrumental: `instrumental` true, syncedLyrics null.
// Matching: each query value (form-encoded, "+" for a space) is trimmed and must be contained, ignoring case, in the
// field of the same name; a value left out matches everything. Without a track_name the answer is HTTP 400, as LRCLIB's.
// The answer is a JSON array of items {trackName, artistName, instrumental, syncedLyrics}, in path order.
package com.zenvibex.stubs.lrclib

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** One .lrc file as the stand-in serves it. */
data class LrcLibEntry(
    val trackName: String,
    val artistName: String,
    val instrumental: Boolean,
    val syncedLyrics: String?,
)

/**
 * The stand-in server. [port] 0 takes any free port; [basePath] is the API's path ("/api" as at LRCLIB), so a
 * client's base address is [baseUrl]. Start it with [start]; [close] stops it.
 */
class LrcLibStandIn(
    val lyricsDir: File,
    port: Int = 0,
    basePath: String = "/api",
) : AutoCloseable {
    private val base = "/" + basePath.trim('/')
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newFixedThreadPool(4) { r ->
        Thread(r, "lrclib-stand-in").apply { isDaemon = true }
    }

    init {
        server.executor = executor
        server.createContext(if (base == "/") "/" else base) { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    /** The port actually bound (useful with port 0). */
    val port: Int get() = server.address.port

    /** The address to give a client as its base, e.g. "http://127.0.0.1:43817/api". */
    val baseUrl: String
        get() {
            val host = server.address.address.let { if (it is Inet6Address) "[${it.hostAddress}]" else it.hostAddress }
            return "http://$host:$port${if (base == "/") "" else base}"
        }

    fun start(): LrcLibStandIn = apply { server.start() }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** The entries that match the query, by the rule at the top of this file; null values match everything. */
    fun search(trackName: String?, artistName: String?): List<LrcLibEntry> =
        readCatalogue().filter { entry ->
            matches(entry.trackName, trackName) && matches(entry.artistName, artistName)
        }

    /** Every .lrc file under [lyricsDir] (sub-folders too), in path order. */
    fun readCatalogue(): List<LrcLibEntry> =
        lyricsDir.walkTopDown()
            .filter { it.isFile && it.extension.equals("lrc", ignoreCase = true) }
            .sortedBy { it.path }
            .map { parseLrcFile(it) }
            .toList()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        when {
            path != "${if (base == "/") "" else base}/search" ->
                respond(exchange, 404, error(404, "NotFound", "No such path: ${exchange.requestURI.path}"))
            exchange.requestMethod != "GET" ->
                respond(exchange, 405, error(405, "MethodNotAllowed", "Only GET is served"))
            else -> {
                val query = parseQuery(exchange.requestURI.rawQuery)
                val track = query["track_name"]?.trim()
                // Any other query parameter, such as q or album_name, is ignored, so a query by q
                // alone gets 400 here although LRCLIB's search answers it.
                if (track.isNullOrEmpty()) {
                    respond(exchange, 400, error(400, "QueryParamsError", "track_name is required"))
                } else {
                    val items = search(track, query["artist_name"]?.trim()).map { it.toJson() }
                    respond(exchange, 200, JsonArray(items).toString())
                }
            }
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(code: Int, name: String, message: String): String = buildJsonObject {
        put("code", code)
        put("name", name)
        put("message", message)
    }.toString()

    private fun LrcLibEntry.toJson() = buildJsonObject {
        put("trackName", trackName)
        put("artistName", artistName)
        put("instrumental", instrumental)
        put("syncedLyrics", syncedLyrics?.let { JsonPrimitive(it) } ?: JsonNull)
    }

    companion object {
        private val TIME_TAG = Regex("""^\[\d{1,3}:\d{2}(?:[.:]\d{1,3})?]""")
        private val ID_TAG = Regex("""^\[(ti|ar):(.*)]$""", RegexOption.IGNORE_CASE)

        /** Reads one file by the rule at the top of this file. */
        fun parseLrcFile(file: File): LrcLibEntry {
            val lines = file.readText(Charsets.UTF_8).removePrefix("\uFEFF").lines().map { it.trim() }
            val tags = lines.mapNotNull { ID_TAG.matchEntire(it) }
                .associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
                .filterValues { it.isNotEmpty() }
            val name = file.nameWithoutExtension
            val (nameArtist, nameTitle) = if (" - " in name) {
                name.substringBefore(" - ").trim() to name.substringAfter(" - ").trim()
            } else {
                "" to name.trim()
            }
            val timed = lines.filter { TIME_TAG.containsMatchIn(it) }
            val hasText = timed.any { line -> stripTimeTags(line).isNotBlank() }
            return LrcLibEntry(
                trackName = tags["ti"] ?: nameTitle,
                artistName = tags["ar"] ?: nameArtist,
                instrumental = !hasText,
                syncedLyrics = if (hasText) timed.joinToString("\n") else null,
            )
        }

        private fun stripTimeTags(line: String): String {
            var rest = line
            while (true) {
                val m = TIME_TAG.find(rest) ?: return rest
                rest = rest.substring(m.range.last + 1)
            }
        }

        private fun matches(field: String, term: String?): Boolean =
            term.isNullOrEmpty() || field.contains(term, ignoreCase = true)

        /** Decodes a form-encoded query string; of a repeated key, the first value counts. */
        fun parseQuery(rawQuery: String?): Map<String, String> {
            if (rawQuery.isNullOrEmpty()) return emptyMap()
            val result = LinkedHashMap<String, String>()
            for (pair in rawQuery.split('&')) {
                if (pair.isEmpty()) continue
                val key = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
                val value = URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
                result.putIfAbsent(key, value)
            }
            return result
        }
    }
}

/**
 * Starts the stand-in on a folder of .lrc files: `LrcLibStandInKt <folder> [port]` (port 0 or none: any free port).
 * It prints the base address to give the client and serves until the process ends.
 */
fun main(args: Array<String>) {
    if (args.isEmpty() || args.size > 2) {
        System.err.println("usage: LrcLibStandIn <folder of .lrc files> [port]")
        kotlin.system.exitProcess(2)
    }
    val dir = File(args[0])
    require(dir.isDirectory) { "not a folder: ${dir.absolutePath}" }
    val port = args.getOrNull(1)?.toIntOrNull() ?: 0
    val server = LrcLibStandIn(dir, port).start()
    println("LRCLIB stand-in: ${server.readCatalogue().size} .lrc files in ${dir.absolutePath}")
    println("LRCLIB stand-in serving at ${server.baseUrl}  (try ${server.baseUrl}/search?track_name=...)")
    // The server's threads are daemons; this thread keeps the process alive until it is stopped (Ctrl-C).
    Thread.currentThread().join()
}
