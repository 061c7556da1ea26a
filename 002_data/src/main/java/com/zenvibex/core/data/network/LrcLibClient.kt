/*
 * Looks up time-synced lyrics for a track over HTTP and returns the first usable result or null.
 * searchSyncedLyrics cleans the track and artist terms, then on the IO dispatcher builds a search
 * URL under baseUrl, sends a GET with a fixed User-Agent through a copy of the given OkHttpClient,
 * and parses the JSON array reply. Non-success HTTP codes and any thrown exception are passed to
 * the optional failureLogger as a message and become null instead of propagating.
 */
package com.zenvibex.core.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class LrcLibClient(
    client: OkHttpClient,
    private val failureLogger: ((String) -> Unit)? = null,
    /** Where the search API lives (no trailing slash); another server, such as the stand-in, can be given. */
    private val baseUrl: String = API_BASE_URL
) {
    private val json = Json {
        ignoreUnknownKeys = true
    }
    /**
     * Derived from the caller's client so it keeps that client's settings, with a 10-second limit
     * on the whole call.
     */
    private val http = client.newBuilder()
        .callTimeout(HTTP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * Runs on Dispatchers.IO because execute() blocks the thread until the reply arrives.
     */
    suspend fun searchSyncedLyrics(
        trackName: String,
        artistName: String,
        durationMs: Long? = null
    ): LrcLibMatch? = withContext(Dispatchers.IO) {
        val cleanTrack = cleanSearchTerm(trackName)
        val cleanArtist = cleanSearchTerm(artistName)

        fetchFirstSyncedMatch(cleanTrack, cleanArtist)
    }

    // Strips bracketed annotations and collapses whitespace; falls back to the trimmed input if nothing is left.
    internal fun cleanSearchTerm(raw: String): String {
        // For example, "Song (Live)  Remix" becomes "Song    Remix" here, then "Song Remix" after
        // trimming and collapsing.
        val withoutBracketNoise = BRACKET_NOISE_REGEX.replace(raw, " ")
        return withoutBracketNoise
            .trim()
            .replace(WHITESPACE_REGEX, " ")
            .ifBlank { raw.trim() }
    }

    internal fun firstSyncedMatch(responseBody: String): LrcLibMatch? {
        val items: List<LrcLibSearchItem> =
            json.decodeFromString(ListSerializer(LrcLibSearchItem.serializer()), responseBody)
        // Takes the first item in server order that is not instrumental and has non-blank synced
        // lyrics.
        val item = items.firstOrNull { !it.instrumental && !it.syncedLyrics.isNullOrBlank() }
            ?: return null
        val syncedLyrics = item.syncedLyrics ?: return null
        return LrcLibMatch(
            trackName = item.trackName.orEmpty(),
            artistName = item.artistName.orEmpty(),
            syncedLyrics = syncedLyrics
        )
    }

    private fun fetchFirstSyncedMatch(trackName: String, artistName: String): LrcLibMatch? {
        return try {
            val request = Request.Builder()
                .url(buildSearchUrl(trackName, artistName))
                .header(USER_AGENT_HEADER, USER_AGENT)
                .build()
            // use closes the response on every path, including the early returns.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    logFailure("LRCLIB search HTTP ${response.code}: $trackName")
                    // Because use is inline, this returns null from fetchFirstSyncedMatch itself.
                    return null
                }
                val body = response.body?.string() ?: return null
                firstSyncedMatch(body)
            }
        } catch (error: Exception) {
            logFailure("LRCLIB search failed: ${error.javaClass.simpleName}: ${error.message}")
            null
        }
    }

    private fun logFailure(message: String) {
        failureLogger?.invoke(message)
    }

    private fun buildSearchUrl(trackName: String, artistName: String): String {
        val params = buildList {
            if (trackName.isNotBlank()) add("track_name=${encode(trackName)}")
            if (artistName.isNotBlank()) add("artist_name=${encode(artistName)}")
        }.joinToString("&")
        // With both terms blank, the request goes to /search with no query.
        return if (params.isEmpty()) "$baseUrl/search" else "$baseUrl/search?$params"
    }

    private fun encode(value: String): String {
        // Form encoding, so a space becomes "+".
        return URLEncoder.encode(value, Charsets.UTF_8.name())
    }

    companion object {
        private const val API_BASE_URL = "https://lrclib.net/api"
        private const val USER_AGENT_HEADER = "User-Agent"
        private const val USER_AGENT = "ZenviBex/1.3.9 (https://app-home.example)"
        private const val HTTP_TIMEOUT_SECONDS = 10L
        private val BRACKET_NOISE_REGEX = Regex("""[（(【\[「『][^）)】\]」』]*[）)】\]」』]""")
        private val WHITESPACE_REGEX = Regex("""\s+""")
    }
}
