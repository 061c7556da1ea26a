/*
 * Keeps a per-index cache of deferred PCM loads for a medley, so callers for the same index share
 * one load while it stays cached. setCurrentIndex and preload drop entries below index - 1, then
 * start loads for index through index + windowAhead. getCachedPcm reuses an existing load or
 * starts one on demand. All cache inserts and removals happen under the mutex, while loads run in
 * preloadScope.
 */
package com.zenvibex.core.audio.medley.scoring

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

/**
 * 流式PCM加载器，采用限制大小的PCM队列缓存。
 *
 * 窗口策略：
 * - 维持从 (currentIndex - 1) 到 (currentIndex + windowAhead) 范围内的PCM缓存。
 * - 当 currentIndex 变化时，异步预加载后续曲目，并清理窗口之前的旧数据。
 * - 每首曲目仅加载一次（deduplication）。
 *
 * @param pcmProvider 提供PCM数据的引擎（实现MedleyPcmProvider）
 * @param sampleRate 采样率
 * @param windowAhead 当前曲目后方预加载的曲目数量，默认2
 * @param preloadScope 协程作用域，默认IO调度器
 */
class StreamingPcmLoader(
    private val pcmProvider: MedleyPcmProvider,
    private val sampleRate: Int,
    private val windowAhead: Int = DEFAULT_WINDOW_AHEAD,
    private val preloadScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
) {
    companion object {
        /**
         * With index 5 the window covers tracks 5, 6 and 7.
         */
        const val DEFAULT_WINDOW_AHEAD = 2
    }

    /** index -> 加载中的Deferred（完成后的结果保留直到被evict） */
    private val cache = ConcurrentHashMap<Int, Deferred<FloatArray?>>()
    /**
     * Makes the lookup and insert in getOrPut one step, so only one async load is created per
     * index.
     */
    private val mutex = Mutex()

    /** 当前索引，用于判断窗口边界 */
    @Volatile
    private var currentIndex: Int = -1

    /** 预加载任务句柄，方便取消 */
    private var preloadJob: Job? = null

    /**
     * 设置当前播放索引，触发预加载与旧项清理。
     */
    fun setCurrentIndex(index: Int, filePathsByIndex: Map<Int, String>) {
        currentIndex = index
        // 取消之前的预加载任务
        preloadJob?.cancel()
        // For index 5 the job keeps entries 4 and up. Cancelling it stops only the eviction and
        // waiting, because the loads are started in preloadScope and not inside this job.
        preloadJob = preloadScope.launch {
            // 先清理窗口之前的旧项
            evictBefore(index - 1)
            // 预加载 index 到 index + windowAhead
            preloadWindow(index, filePathsByIndex)
        }
    }

    /**
     * 获取指定索引的PCM数据。
     * 如果已缓存，复用已有的加载任务；否则启动异步加载并挂起等待结果。
     * 加载失败时返回null。
     */
    suspend fun getCachedPcm(index: Int, filePath: String): FloatArray? {
        // Only the lookup is locked; the await below runs outside the lock, so a slow decode
        // doesn't block other indices.
        val deferred = mutex.withLock {
            cache.getOrPut(index) {
                preloadScope.async {
                    try {
                        pcmProvider.loadPcm(filePath, sampleRate)
                    } catch (e: Exception) {
                        // A failure is cached as null, so later calls for this index return null
                        // without retrying until the entry is released or evicted.
                        null
                    }
                }
            }
        }
        return deferred.await()
    }

    /**
     * 显式预加载指定索引起的窗口。
     */
    suspend fun preload(index: Int, filePathsByIndex: Map<Int, String>) {
        // Unlike setCurrentIndex, this runs in the caller's coroutine and returns only after every
        // window load finishes.
        evictBefore(index - 1)
        preloadWindow(index, filePathsByIndex)
    }

    /**
     * 释放（从cache移除）指定索引。
     */
    suspend fun releasePlayed(index: Int) {
        mutex.withLock {
            // Removal does not cancel the load, and a caller already awaiting it still gets its
            // result.
            cache.remove(index)
        }
    }

    /**
     * 清空所有缓存并取消预加载任务。
     */
    suspend fun clear() {
        // Loads already running in preloadScope keep going; only the window job is cancelled.
        preloadJob?.cancel()
        preloadJob = null
        mutex.withLock {
            cache.clear()
        }
        currentIndex = -1
    }

    /**
     * 获取当前已缓存的索引集合。
     */
    fun getCachedIndices(): Set<Int> = cache.keys.toSet()

    /**
     * 获取当前缓存的PCM数量。
     */
    fun getCachedCount(): Int = cache.size

    /**
     * 等待预加载任务完成。
     */
    suspend fun awaitPreload() {
        preloadJob?.join()
    }

    // --- 内部方法 ---

    /** 清理所有索引小于阈值(exclusive)的缓存项 */
    private suspend fun evictBefore(threshold: Int) {
        // For index 0 the threshold is -1, so nothing is evicted.
        if (threshold < 0) return
        mutex.withLock {
            val evictKeys = cache.keys.filter { it < threshold }
            for (key in evictKeys) {
                cache.remove(key)
            }
        }
    }

    /** 预加载窗口内的所有未缓存索引 */
    private suspend fun preloadWindow(index: Int, filePathsByIndex: Map<Int, String>) {
        val newDeferreds = mutableListOf<Deferred<FloatArray?>>()
        for (i in index..(index + windowAhead)) {
            // Indices missing from the map are skipped, so a window near the end of the list loads
            // fewer tracks.
            val filePath = filePathsByIndex[i] ?: continue
            val deferred = mutex.withLock {
                cache.getOrPut(i) {
                    preloadScope.async {
                        try {
                            pcmProvider.loadPcm(filePath, sampleRate)
                        } catch (e: Exception) {
                            null
                        }
                    }
                }
            }
            // Entries that were already cached are added too, so awaitAll also waits for loads
            // started earlier.
            newDeferreds.add(deferred)
        }
        // 等待全部完成
        newDeferreds.awaitAll()
    }
}
