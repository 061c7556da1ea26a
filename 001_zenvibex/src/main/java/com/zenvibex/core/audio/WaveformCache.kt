package com.zenvibex.core.audio

import com.zenvibex.core.model.WaveformPeaks

/**
 * Least-recently-used cache holding at most maxSize entries. Every method is synchronized because
 * an access-ordered map reorders itself even on get.
 */
class WaveformCache(
    private val maxSize: Int = DEFAULT_MAX_SIZE
) {
    /**
     * With access order, get and put move the key to the end, so the eldest entry is the least
     * recently used one.
     */
    private val cache = object : LinkedHashMap<String, WaveformPeaks>(
        INITIAL_CAPACITY,
        LOAD_FACTOR,
        /* accessOrder */ true
    ) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, WaveformPeaks>): Boolean {
            // Runs after each insert. With maxSize 20, adding a 21st key evicts the least recently
            // used one. With maxSize 0 or less, nothing stays stored.
            return size > maxSize
        }
    }

    /**
     * Retrieve cached waveform peaks for the given key.
     */
    @Synchronized
    fun get(key: String): WaveformPeaks? = cache[key]

    /**
     * Store waveform peaks in the cache with the given key.
     */
    @Synchronized
    fun set(key: String, peaks: WaveformPeaks) {
        cache[key] = peaks
    }

    /**
     * Check whether the cache contains peaks for the given key.
     */
    @Synchronized
    fun contains(key: String): Boolean = cache.containsKey(key)

    /**
     * Remove a specific entry from the cache.
     */
    @Synchronized
    fun remove(key: String) {
        cache.remove(key)
    }

    /**
     * Clear all cached waveform data.
     */
    @Synchronized
    fun clear() {
        cache.clear()
    }

    /**
     * Get the current number of entries in the cache.
     */
    @Synchronized
    fun size(): Int = cache.size

    companion object {
        private const val INITIAL_CAPACITY = 16
        private const val LOAD_FACTOR = 0.75f
        const val DEFAULT_MAX_SIZE = 20
    }
}
