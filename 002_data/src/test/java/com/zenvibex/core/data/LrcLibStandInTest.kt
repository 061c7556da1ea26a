package com.zenvibex.core.data

import com.zenvibex.stubs.lrclib.LrcLibStandIn
import java.io.File
import java.net.ServerSocket
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.io.TempDir

/** The LRCLIB stand-in's own rules, over plain HTTP. */
class LrcLibStandInTest {
    @TempDir
    lateinit var dir: Path

    private val http = OkHttpClient()

    private fun fetch(url: String): Pair<Int, String> =
        http.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body.string() }

    /** (trackName, artistName, instrumental, syncedLyrics) of each item of a search answer. */
    private fun items(body: String) = (Json.parseToJsonElement(body) as JsonArray).map { item ->
        val o = item.jsonObject
        listOf(
            o["trackName"]!!.jsonPrimitive.content,
            o["artistName"]!!.jsonPrimitive.content,
            o["instrumental"]!!.jsonPrimitive.boolean,
            o["syncedLyrics"]!!.jsonPrimitive.let { if (it.isString) it.content else null },
        )
    }

    @Test
    fun `tags or the file name name a track, and a query term matches inside a field in any case`() {
        val lyrics = dir.toFile()
        File(lyrics, "tagged.lrc").writeText("\uFEFF[ti:Let It Be]\n[ar:The Beatles]\n[length:03:50]\n[00:01.00]When I find myself\n")
        File(lyrics, "Adele - Hello.lrc").writeText("[ar:Adele Adkins]\n[00:02.00]Hello, it's me\n[00:04.00]\n")
        File(lyrics, "sub").mkdirs()
        File(lyrics, "sub/周杰伦 - 晴天.lrc").writeText("[00:01.00]故事的小黄花\n")
        File(lyrics, "Band - Interlude.lrc").writeText("[ti:Interlude]\n[00:00.00]\n")
        File(lyrics, "Untitled.lrc").writeText("[00:03.00]la la\n")
        File(lyrics, "readme.txt").writeText("[ti:not a lyric file]")

        LrcLibStandIn(lyrics).start().use { server ->
            val search = "${server.baseUrl}/search"
            assertEquals(
                listOf(listOf("Let It Be", "The Beatles", false, "[00:01.00]When I find myself")),
                items(fetch("$search?track_name=let+it&artist_name=BEATLES").second),
            )
            // The [ar:] tag wins over the file name, whose title still counts.
            assertEquals(
                listOf(listOf("Hello", "Adele Adkins", false, "[00:02.00]Hello, it's me\n[00:04.00]")),
                items(fetch("$search?track_name=hello&artist_name=adkins").second),
            )
            assertEquals(emptyList(), items(fetch("$search?track_name=hello&artist_name=beatles").second))
            // Percent-encoded UTF-8, in a sub-folder; artist_name may be left out.
            assertEquals(
                listOf(listOf("晴天", "周杰伦", false, "[00:01.00]故事的小黄花")),
                items(fetch("$search?track_name=%E6%99%B4%E5%A4%A9").second),
            )
            // A file without a sung line is instrumental; a name without " - " is all title.
            assertEquals(listOf(listOf("Interlude", "Band", true, null)), items(fetch("$search?track_name=interlude").second))
            assertEquals(listOf(listOf("Untitled", "", false, "[00:03.00]la la")), items(fetch("$search?track_name=untitled").second))
            // A file added while the server runs is found.
            File(lyrics, "Late - Arrival.lrc").writeText("[00:01.00]just in\n")
            assertEquals(1, items(fetch("$search?track_name=arrival").second).size)
            // LRCLIB's errors: no track_name, and paths it does not serve.
            assertEquals(400, fetch("$search?artist_name=adele").first)
            assertEquals(404, fetch("${server.baseUrl}/get?track_name=hello").first)
            assertEquals(6, server.readCatalogue().size)
        }
    }

    @Test
    fun `a given port and base path are used`() {
        val port = ServerSocket(0).use { it.localPort }
        LrcLibStandIn(dir.toFile(), port, basePath = "lrclib/v1").start().use { server ->
            assertEquals("http://127.0.0.1:$port/lrclib/v1", server.baseUrl)
            assertEquals(200 to "[]", fetch("${server.baseUrl}/search?track_name=anything"))
        }
    }
}
