package com.zenvibex.core.audio.player

import com.zenvibex.audio.platform.FFmpegResolver
import com.zenvibex.core.audio.medley.CrossfaderEngine
import com.zenvibex.core.audio.medley.scoring.StreamingPcmLoader
import com.zenvibex.core.model.medley.MedleySegment
import com.zenvibex.core.model.medley.MedleySequence
import com.zenvibex.core.model.medley.TransitionType
import com.zenvibex.util.AppLogger

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.SourceDataLine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 桌面端播放器实现 - 使用 FFmpeg Process + javax.sound.sampled.SourceDataLine。
 *
 * 切歌重叠策略：
 * 当前歌曲播放到 (总时长 - crossfadeMs) 时，
 * 启动下一首歌的 FFmpeg Process，两首歌同时读取 PCM 数据，
 * 通过线性增益插值混合到同一个输出 SourceDataLine，然后切换到下一首。
 *
 * 音频参数固定为 44.1kHz / 立体声 / 16-bit。
 *
 * 额外支持 [previewAt]：使用 `ffmpeg -ss` 定位到目标位置解码输出 PCM，用于编辑器切点试听。
 */
class DesktopPlayerWrapper(
    private val crossfaderEngine: CrossfaderEngine? = null,
) : PlayerWrapper {

    companion object {
        private const val TAG = "DesktopPlayerWrapper"
        /**
         * 16384 bytes is 4096 stereo 16-bit frames, about 92.9 ms at 44.1 kHz.
         */
        private const val READ_BUFFER_SIZE = 16384
        /** 单句循环的边界淡化时长，避免首尾直接拼接产生爆裂声。 */
        private const val LOOP_FADE_MS = 8L
    }

    // region StateFlow

    private val _playbackState = MutableStateFlow(PlaybackState.IDLE)
    override val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    private val _currentPosition = MutableStateFlow(0L)
    override val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()

    private val _duration = MutableStateFlow(0L)
    override val duration: StateFlow<Long> = _duration.asStateFlow()

    private val _bufferedPercent = MutableStateFlow(0)
    override val bufferedPercent: StateFlow<Int> = _bufferedPercent.asStateFlow()

    private val _currentTrackIndex = MutableStateFlow(0)
    override val currentTrackIndex: StateFlow<Int> = _currentTrackIndex.asStateFlow()

    private val _events = MutableSharedFlow<PlayerEvent>(extraBufferCapacity = 16)
    override val events: Flow<PlayerEvent> = _events.asSharedFlow()

    // endregion

    // region 播放内部状态

    private var playlist: List<String> = emptyList()
    private val trackDurationsMs = ConcurrentHashMap<Int, Long>()

    private var sourceDataLine: SourceDataLine? = null
    private var playThread: Thread? = null
    private var probeThread: Thread? = null
    private var ffmpegProcess: Process? = null

    private var nextFfmpegProcess: Process? = null

    @Volatile private var streamingLoader: StreamingPcmLoader? = null
    /** The medley being played by [playMedleySequence], so that [seekTo] stays in it; null for a playlist. */
    @Volatile private var medley: MedleySequence? = null

    @Volatile private var stopRequested = false
    @Volatile private var playGeneration = 0
    @Volatile private var paused = false
    @Volatile private var loopingActive = false

    /**
     * Each worker thread captures the generation it was started with. A bumped generation stops
     * old threads even after a newer thread resets stopRequested to false.
     */
    private fun active(gen: Int): Boolean = gen == playGeneration && !stopRequested

    /** Goes to ERROR and emits it on [events], for the current generation only. */
    private fun reportError(gen: Int, error: Throwable) {
        if (gen == playGeneration) { _playbackState.value = PlaybackState.ERROR; _events.tryEmit(PlayerEvent.Error(error)) }
    }

    private val sampleRate = 44100
    private val channels = 2
    private val bitsPerSample = 16

    private val bytesPerFrame = channels * (bitsPerSample / 8)
    /**
     * 44100 Hz × 4 bytes per frame / 1000 = 176.4 bytes per ms. For example, a 1000 ms crossfade
     * is 176400 bytes.
     */
    private val bytesPerMs = sampleRate * bytesPerFrame / 1000.0

    /**
     * Signed, little-endian 16-bit, matching the s16le stereo PCM that startFfmpeg requests.
     */
    private val audioFormat = AudioFormat(
        sampleRate.toFloat(), bitsPerSample, channels, true, false
    )

    private val crossfadeMs = 1000L

    // endregion

    // region PlayerWrapper 实现

    override fun play(filePath: String, title: String) {
        setPlaylist(listOf(filePath))
        playIndex(0)
    }

    override fun playIndex(index: Int) {
        stopPlayback()
        // Current playback is already stopped even when the index is out of range.
        if (index !in playlist.indices) {
            AppLogger.warn(TAG, "playIndex($index) 超出播放列表范围 (${playlist.size})")
            return
        }
        _currentTrackIndex.value = index
        _currentPosition.value = 0L

        playGeneration++
        val gen = playGeneration
        playThread = Thread {
            // This reset runs on the new thread, after stopPlayback set the flag. Older threads
            // still exit because their gen no longer matches playGeneration.
            stopRequested = false
            try {
                playFromIndex(index, gen)
            } catch (e: Exception) {
                AppLogger.error(TAG, "播放异常", e)
                // Only the current generation may report an error. A superseded thread fails
                // silently.
                reportError(gen, e)
            } catch (t: Throwable) {
                // Catch OutOfMemoryError etc. to prevent silent thread death
                AppLogger.error(TAG, "播放线程致命错误（疑似 OOM）", t)
                reportError(gen, t)
            }
        }.apply { name = "DesktopPlayer-$index"; isDaemon = true; start() }
    }

    override fun setPlaylist(filePaths: List<String>) {
        stopPlayback()
        synchronized(trackDurationsMs) {
            playlist = filePaths
            trackDurationsMs.clear()
        }
        medley = null

        probeThread = Thread {
            var total = 0L
            for (i in filePaths.indices) {
                val dur = probeDuration(filePaths[i])
                // Stops probing once another playlist (or a medley) has replaced this one. Playing,
                // stopping or restarting this playlist does not stop it. The check and the write
                // hold the map's lock, so a replaced playlist never writes into the new one's map.
                // Play threads may read it meanwhile, or probe a missing entry themselves.
                synchronized(trackDurationsMs) {
                    if (playlist !== filePaths) return@Thread
                    trackDurationsMs[i] = dur
                }
                total += dur
            }
            // The total is published only after every file has been probed.
            _duration.value = total
        }.apply { name = "DurationProbe"; isDaemon = true; start() }
    }

    override fun pause() {
        // Only a playing state pauses. Writer threads then sleep in 10 ms steps while the line is
        // stopped, keeping its buffered data.
        if (_playbackState.value == PlaybackState.PLAYING) {
            paused = true
            _playbackState.value = PlaybackState.PAUSED
            sourceDataLine?.stop()
            AppLogger.info(TAG, "pause()")
        }
    }

    override fun resume() {
        if (_playbackState.value == PlaybackState.PAUSED) {
            paused = false
            _playbackState.value = PlaybackState.PLAYING
            // Restarts output from the data still buffered in the line.
            sourceDataLine?.start()
            // After a seek while paused no thread runs: a seek now plays from the sought position.
            if (playThread == null) seekTo(_currentPosition.value)
            AppLogger.info(TAG, "resume()")
        }
    }

    override fun togglePlayPause() {
        when (_playbackState.value) {
            PlaybackState.PLAYING -> pause()
            PlaybackState.PAUSED -> resume()
            else -> {}
        }
    }

    override fun seekTo(positionMs: Long) {
        if (_currentTrackIndex.value !in playlist.indices) return
        val durations = trackDurationsMs
        val seq = medley
        // A playlist stays on its current track; a medley goes to the segment holding the position.
        val currentIdx = if (seq == null) _currentTrackIndex.value else
            playlist.indices.firstOrNull { i -> positionMs < (0..i).sumOf { durations[it] ?: 0L } } ?: playlist.lastIndex
        // Converts a whole-playlist position into an offset inside that track. With
        // durations 200000 and 180000 at index 1, positionMs 250000 gives offset 50000.
        var offset = positionMs
        for (i in 0 until currentIdx) {
            offset -= durations[i] ?: 0L
        }
        offset = offset.coerceAtLeast(0L)

        val wasPlaying = _playbackState.value == PlaybackState.PLAYING
        val wasPaused = _playbackState.value == PlaybackState.PAUSED

        // Unlike stopPlayback, this keeps the playlist state and jumps into a track. The old
        // thread gets up to 100 ms to exit before its processes are killed.
        stopRequested = true
        playThread?.join(100)
        playThread = null
        ffmpegProcess?.destroyForcibly()
        ffmpegProcess = null
        nextFfmpegProcess?.destroyForcibly()
        nextFfmpegProcess = null
        sourceDataLine?.apply { stop(); close() }
        sourceDataLine = null

        playGeneration++
        val gen = playGeneration
        paused = false
        _currentPosition.value = positionMs
        // A seek while paused or ready only moves the reported position. No thread is started
        // until playback is started again: a paused player stays PAUSED, so that resume does it.
        _playbackState.value = if (wasPlaying) PlaybackState.PLAYING else if (wasPaused) PlaybackState.PAUSED else PlaybackState.READY

        if (wasPlaying) {
            playThread = Thread {
                stopRequested = false
                try {
                    // Goes on from the offset to the end of the playlist or medley.
                    if (seq != null) playMedleySequenceInternal(seq, gen, currentIdx, offset) else playFromIndex(currentIdx, gen, offset)
                } catch (e: Exception) {
                    AppLogger.error(TAG, "seek 播放异常", e)
                    reportError(gen, e)
                } catch (t: Throwable) {
                    AppLogger.error(TAG, "seek 播放线程致命错误（疑似 OOM）", t)
                    reportError(gen, t)
                }
            }.apply { name = "DesktopPlayer-seek"; isDaemon = true; start() }
        }
    }

    override fun release() {
        stopPlayback()
    }

    /**
     * 绑定流式 PCM 加载器，可传入 null 解绑。
     */
    fun setStreamingLoader(loader: StreamingPcmLoader?) {
        streamingLoader = loader
    }

    override fun isLoopingSupported(): Boolean = true

    override fun isLoopingActive(): Boolean = loopingActive

    override fun playLooping(filePath: String, startMs: Long, endMs: Long) {
        stopPlayback()
        playGeneration++
        val gen = playGeneration
        stopRequested = false
        loopingActive = true

        // Report duration as the loop-piece length and start the progress bar at the loop start.
        _currentTrackIndex.value = -1
        _currentPosition.value = startMs
        _duration.value = (endMs - startMs).coerceAtLeast(0L)
        _playbackState.value = PlaybackState.READY

        playThread = Thread {
            try {
                playLoopInternal(filePath, startMs, endMs, gen)
            } catch (e: Exception) {
                AppLogger.error(TAG, "单句循环播放异常", e)
                // Cleared here as well, because a failing loop thread does not pass through
                // stopPlayback.
                loopingActive = false
                reportError(gen, e)
            } catch (t: Throwable) {
                AppLogger.error(TAG, "循环线程致命错误（疑似 OOM）", t)
                loopingActive = false
                reportError(gen, t)
            }
        }.apply { name = "DesktopPlayer-loop"; isDaemon = true; start() }
    }

    /**
     * Decodes [startMs, endMs] once into PCM, applies an edge fade (to avoid click/pop at the
     * seam), then re-plays that decoded range through a SourceDataLine until playback is
     * stopped or superseded.
     */
    private fun playLoopInternal(filePath: String, startMs: Long, endMs: Long, gen: Int) {
        // The whole loop range is held in memory. A 10 s piece is 441000 frames, or 882000 floats.
        val pcmFloat = decodeRangeToFloat(filePath, startMs, endMs, gen)
        if (pcmFloat.isEmpty()) {
            AppLogger.warn(TAG, "playLooping 解码失败: $filePath")
            loopingActive = false
            reportError(gen, IllegalStateException("playLooping 解码失败: $filePath"))
            return
        }
        applyLoopFade(pcmFloat)
        val pcmBytes = floatToS16leBytes(pcmFloat)

        val line = openSourceDataLine()
        sourceDataLine = line
        _playbackState.value = PlaybackState.PLAYING
        _currentPosition.value = startMs

        var offset = 0
        while (active(gen)) {
            if (paused) { Thread.sleep(10); continue }
            val chunk = minOf(READ_BUFFER_SIZE, pcmBytes.size - offset)
            // The end of the decoded piece wraps back to offset 0 without reopening the line, so
            // the seam is the faded edges.
            if (chunk <= 0) {
                // Buffer exhausted — restart from the beginning of the loop piece.
                offset = 0
                _currentPosition.value = startMs
                continue
            }
            // write() blocks until the line has room, which paces this loop to real time.
            writeFully(line, pcmBytes, offset, chunk, gen)
            offset += chunk
            val bytesPlayed = offset.toLong()
            // Position within the piece. For example, 16384 bytes / 176.4 = 92 ms.
            val playedMs = (bytesPlayed / bytesPerMs).toLong()
            _currentPosition.value = startMs + playedMs
        }
        // Closed here too: a stop that came before the line was opened did not close it.
        line.close()
    }

    /**
     * Fades [LOOP_FADE_MS] at both edges of [pcm] in place — ramps the leading frames up
     * from 0 and the trailing frames down to 0, so the loop boundary is click-free.
     */
    private fun applyLoopFade(pcm: FloatArray) {
        val frameCount = pcm.size / channels
        // A single frame has nothing to fade.
        if (frameCount <= 1) return
        // 8 ms × 44100 / 1000 = 352.8, truncated to 352 frames. The value is capped at half the
        // frames, so the two ramps never overlap.
        val fadeFrames = ((LOOP_FADE_MS * sampleRate / 1000.0).toInt())
            .coerceAtMost(frameCount / 2)
        if (fadeFrames <= 0) return
        for (f in 0 until fadeFrames) {
            val inGain = f.toFloat() / fadeFrames
            val outGain = f.toFloat() / fadeFrames
            for (c in 0 until channels) {
                val i = f * channels + c
                pcm[i] = (pcm[i] * inGain).coerceIn(-1f, 1f)
                val j = (frameCount - 1 - f) * channels + c
                pcm[j] = (pcm[j] * outGain).coerceIn(-1f, 1f)
            }
        }
    }

    private fun floatToS16leBytes(samples: FloatArray): ByteArray {
        val bytes = ByteArray(samples.size * 2)
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        for (sample in samples) {
            // Scaled by 32767 and clamped, so 1.0 becomes 32767 and −1.0 becomes −32767.
            val v = (sample * 32767f).toInt().coerceIn(-32768, 32767)
            bb.putShort(v.toShort())
        }
        return bytes
    }

    override fun stopLooping() {
        // Does nothing unless a loop is running. It does not stop other playback.
        if (!loopingActive) return
        loopingActive = false
        stopPlayback()
        AppLogger.info(TAG, "stopLooping()")
    }

    /**
     * 用 `ffmpeg -ss` 从 [startMs] 开始解码，播放 [durationMs] 长度的 PCM，用于编辑器切点试听。
     * 进度从 [startMs] 开始上报，总时长上报为 [durationMs]。
     */
    override fun previewAt(filePath: String, startMs: Long, durationMs: Long) {
        stopPlayback()
        playGeneration++
        val gen = playGeneration
        stopRequested = false

        _currentTrackIndex.value = -1
        _currentPosition.value = startMs
        _duration.value = durationMs
        _playbackState.value = PlaybackState.READY

        playThread = Thread {
            try {
                playPreview(filePath, startMs, durationMs, gen)
            } catch (e: Exception) {
                AppLogger.error(TAG, "切点试听异常", e)
                reportError(gen, e)
            } catch (t: Throwable) {
                AppLogger.error(TAG, "试听线程致命错误（疑似 OOM）", t)
                reportError(gen, t)
            }
        }.apply { name = "DesktopPlayer-preview"; isDaemon = true; start() }
    }

    private fun playPreview(filePath: String, startMs: Long, durationMs: Long, gen: Int) {
        val process = startFfmpeg(filePath, startMs)
        ffmpegProcess = process

        val line = openSourceDataLine()
        sourceDataLine = line

        _playbackState.value = PlaybackState.PLAYING

        // Whole frames: a 5000 ms preview reads at most 5000 × 44100 / 1000 × 4 = 882000 bytes.
        val maxBytes = (durationMs * sampleRate / 1000 * bytesPerFrame).coerceAtLeast(0)
        val buffer = ByteArray(READ_BUFFER_SIZE)
        var bytesRead = 0L

        while (active(gen) && bytesRead < maxBytes) {
            if (paused) { Thread.sleep(10); continue }

            val remaining = (maxBytes - bytesRead).toInt()
            val toRead = remaining.coerceAtMost(READ_BUFFER_SIZE)
            val read = process.inputStream.read(buffer, 0, toRead)
            if (read <= 0) break

            writeFully(line, buffer, 0, read, gen)
            bytesRead += read
            _currentPosition.value = startMs + (bytesRead / bytesPerMs).toLong()
        }

        val failed = decodeFailed(process, bytesRead, gen)
        // Drain only when still current, so a stop does not wait for buffered audio.
        if (active(gen)) {
            line.drain()
        }
        line.close()
        sourceDataLine = null
        process.destroy()
        ffmpegProcess = null
        if (failed) throw IllegalStateException("FFmpeg 无法解码: $filePath")

        if (active(gen)) {
            // StateFlow conflates values, so a collector that is slow to resume may observe only
            // the final IDLE.
            _playbackState.value = PlaybackState.COMPLETED
            _playbackState.value = PlaybackState.IDLE
        }
    }

    override fun stopPreview() {
        stopPlayback()
    }

    // endregion

    // region Medley sequence playback (Desktop)

    override fun playMedleySequence(sequence: MedleySequence) {
        stopPlayback()
        // An empty sequence still stops current playback and leaves the state IDLE.
        if (sequence.segments.isEmpty()) return

        synchronized(trackDurationsMs) {
            playlist = sequence.segments.map { it.filePath }
            trackDurationsMs.clear()
        }
        medley = sequence

        var total = 0L
        sequence.segments.forEachIndexed { i, seg ->
            val dur = if (seg.cutOutPointMs > seg.cutInPointMs) {
                seg.cutOutPointMs - seg.cutInPointMs
            } else {
                // Used when the cut points are not in increasing order, so each segment still adds
                // a nonzero length to the total.
                30_000L
            }
            trackDurationsMs[i] = dur
            total += dur
        }
        _duration.value = total
        _currentTrackIndex.value = 0
        _currentPosition.value = 0L
        _playbackState.value = PlaybackState.READY

        playGeneration++
        val gen = playGeneration
        playThread = Thread {
            stopRequested = false
            try {
                playMedleySequenceInternal(sequence, gen)
            } catch (e: Exception) {
                AppLogger.error(TAG, "medley 播放异常", e)
                reportError(gen, e)
            } catch (t: Throwable) {
                AppLogger.error(TAG, "medley 播放线程致命错误（疑似 OOM）", t)
                reportError(gen, t)
            }
        }.apply { name = "DesktopPlayer-medley"; isDaemon = true; start() }
    }

    /**
     * 逐段播放 Medley 片段列表。每段用 [computeSegmentPlaybackRange] 算出普通播放区间
     * 与过渡区间，先播放普通区间，再与下一段做过渡混合。从第 [fromIndex] 段切入点后 [fromMs] 处开始。
     */
    private fun playMedleySequenceInternal(sequence: MedleySequence, gen: Int, fromIndex: Int = 0, fromMs: Long = 0L) {
        val segments = sequence.segments
        // One line serves the whole medley, so segments and transitions are written back to back
        // without reopening.
        val line = openSourceDataLine()
        sourceDataLine = line
        _playbackState.value = PlaybackState.PLAYING

        // Positions follow the medley timeline that duration and seekTo use: each segment takes
        // its cut length, and a point in it lies at its file position minus its cut-in.
        var segStartMs = (0 until fromIndex).sumOf { trackDurationsMs[it] ?: 0L }
        // Where the plain part starts: the seek offset past the cut-in, or past the head that the
        // previous transition already mixed in, so that no audio is heard twice.
        var plainFromMs = segments[fromIndex].cutInPointMs.coerceAtLeast(0L) + fromMs
        for (i in fromIndex until segments.size) {
            if (!active(gen)) break
            val seg = segments[i]
            val next = segments.getOrNull(i + 1)

            _currentTrackIndex.value = i
            val range = computeSegmentPlaybackRange(seg, next)

            // Skipped when the transition windows take up the whole segment.
            if (range.plainEndMs > plainFromMs) {
                streamRange(seg.filePath, plainFromMs, range.plainEndMs,
                    segStartMs + plainFromMs - range.plainStartMs, line, gen)
            }
            if (!active(gen)) break

            plainFromMs = range.transitionInStartMs
            // The last segment has no transition, and an empty window skips mixing.
            if (next != null && range.transitionOutEndMs - range.transitionOutStartMs > 0) {
                plainFromMs = playMedleyTransition(seg, next, range,
                    segStartMs + range.transitionOutStartMs - range.plainStartMs, line, gen)
            }
            segStartMs += trackDurationsMs[i] ?: 0L
        }

        if (active(gen)) {
            line.drain()
            _playbackState.value = PlaybackState.COMPLETED
            AppLogger.info(TAG, "medley 播放完成")
        }
        line.close()
        sourceDataLine = null
    }

    /**
     * 流式写入 [startMs, endMs) 到 [line]。以 [accumulatedMs] 为起点上报绝对时间轴位置，
     * 返回写入后的累计时长。
     */
    private fun streamRange(
        filePath: String,
        startMs: Long,
        endMs: Long,
        accumulatedMs: Long,
        line: SourceDataLine,
        gen: Int,
    ): Long {
        // A reversed range streams nothing and leaves the timeline unchanged.
        val durationMs = (endMs - startMs).coerceAtLeast(0)
        if (durationMs <= 0) return accumulatedMs

        val process = startFfmpeg(filePath, startMs)
        ffmpegProcess = process
        val maxBytes = (durationMs * sampleRate / 1000 * bytesPerFrame).coerceAtLeast(0)
        val buffer = ByteArray(READ_BUFFER_SIZE)
        var bytesRead = 0L

        while (active(gen) && bytesRead < maxBytes) {
            if (paused) { Thread.sleep(10); continue }
            val remaining = (maxBytes - bytesRead).toInt()
            val toRead = remaining.coerceAtMost(READ_BUFFER_SIZE)
            val read = process.inputStream.read(buffer, 0, toRead)
            if (read <= 0) break
            writeFully(line, buffer, 0, read, gen)
            bytesRead += read
            if (active(gen)) _currentPosition.value = accumulatedMs + (bytesRead / bytesPerMs).toLong()
        }

        val failed = decodeFailed(process, bytesRead, gen)
        process.destroy()
        ffmpegProcess = null
        if (failed) throw IllegalStateException("FFmpeg 无法解码: $filePath")
        return accumulatedMs + (bytesRead / bytesPerMs).toLong()
    }

    /**
     * 播放 [outSeg]/[inSeg] 之间的过渡窗口：用 FFmpeg 解码两段 PCM，
     * 通过 [crossfaderEngine] 或音量线性插值混合，再写入 [line]。
     *
     * The beat-phase offset of [outSeg]'s transitionOut (stereo frames, positive delays the
     * incoming song) is applied once: mix frame t carries incoming frame cutIn + t − offset.
     * Returns the position (ms) in [inSeg]'s file where the mix stopped; its plain part goes on
     * from there.
     */
    private fun playMedleyTransition(
        outSeg: MedleySegment,
        inSeg: MedleySegment,
        range: SegmentPlaybackRange,
        accumulatedMs: Long,
        line: SourceDataLine,
        gen: Int,
    ): Long {
        val config = outSeg.transitionOut
        val outPcm = decodeRangeToFloat(outSeg.filePath, range.transitionOutStartMs, range.transitionOutEndMs, gen)
        val inFirstFrame = msToFrame(range.transitionInStartMs) - config.phaseOffsetSamples
        // The mix spans the outgoing window, ending where a whole ms of the incoming song starts
        // (at most half a ms off), so that the plain part continues exactly where the mix left off.
        val windowFrames = (range.transitionOutEndMs - range.transitionOutStartMs) * sampleRate / 1000
        val resumeMs = (((inFirstFrame + windowFrames) * 1000 + sampleRate / 2) / sampleRate).coerceAtLeast(0L)
        // The incoming song is decoded from a whole ms at or before its first mixed frame; frames
        // before the file start are silence.
        val inFromMs = Math.floorDiv(inFirstFrame * 1000, sampleRate.toLong()).coerceAtLeast(0L)
        val inPcm = decodeRangeToFloat(inSeg.filePath, inFromMs, resumeMs + 1, gen)
        val inSkip = ((inFirstFrame - msToFrame(inFromMs)) * channels).toInt()
        // Both sides failed or were empty: nothing is written.
        if (outPcm.isEmpty() && inPcm.isEmpty()) return resumeMs

        // Interleaved samples, a whole number of frames.
        val totalSamples = ((msToFrame(resumeMs) - inFirstFrame) * channels).toInt().coerceAtLeast(0)
        // 2048 interleaved samples, or 1024 stereo frames per mixing step.
        val frameSize = 2048
        var processed = 0
        var bytesWritten = 0L

        while (processed < totalSamples && active(gen)) {
            if (paused) { Thread.sleep(10); continue }
            val thisFrame = minOf(frameSize, totalSamples - processed)
            val outFrame = FloatArray(thisFrame)
            val inFrame = FloatArray(thisFrame)
            for (j in 0 until thisFrame) {
                val idx = processed + j
                // The shorter side is padded with zeros, so one empty decode still plays the other
                // side alone.
                outFrame[j] = if (idx < outPcm.size) outPcm[idx] else 0f
                inFrame[j] = if (idx + inSkip in inPcm.indices) inPcm[idx + inSkip] else 0f
            }

            // Runs from 0 up to just below 1. The last step starts at (totalSamples − thisFrame) /
            // totalSamples.
            val progress = processed.toFloat() / totalSamples
            val mixed: FloatArray = if (crossfaderEngine != null) {
                // The offset is already in inFrame, so the engine does not shift each chunk again.
                crossfaderEngine.processFrame(outFrame, inFrame, progress, config, 0)
            } else {
                val outGain = 1f - progress
                val inGain = progress
                FloatArray(thisFrame) { j ->
                    (outFrame[j] * outGain + inFrame[j] * inGain).coerceIn(-1f, 1f)
                }
            }

            // Two bytes per sample. If the engine returns fewer samples, the remaining bytes stay
            // zero, which is silence.
            val mixedBytes = ByteArray(thisFrame * 2)
            val bb = ByteBuffer.wrap(mixedBytes).order(ByteOrder.LITTLE_ENDIAN)
            for (j in 0 until minOf(thisFrame, mixed.size)) {
                val s = (mixed[j] * 32767f).toInt().coerceIn(-32768, 32767)
                bb.putShort(s.toShort())
            }
            writeFully(line, mixedBytes, 0, mixedBytes.size, gen)

            processed += thisFrame
            bytesWritten += mixedBytes.size
            if (active(gen)) _currentPosition.value = accumulatedMs + (bytesWritten / bytesPerMs).toLong()
        }

        return resumeMs
    }

    /** The frame on which `ffmpeg -ss` starts for [ms]: 44.1 frames a ms, rounded to the nearest. */
    private fun msToFrame(ms: Long): Long = (ms * sampleRate + 500) / 1000

    /**
     * 调用 FFmpeg 将 [filePath] 的 [startMs, endMs) 解码为交错立体声 float PCM（-1..1）。
     * 出错、无 FFmpeg 或片段长度为 0 时返回空数组。
     */
    private fun decodeRangeToFloat(filePath: String, startMs: Long, endMs: Long, gen: Int): FloatArray {
        val durationMs = (endMs - startMs).coerceAtLeast(0)
        if (durationMs <= 0) return FloatArray(0)

        // startFfmpeg throws when FFmpeg is missing. That is turned into an empty result here
        // instead of failing the playback thread.
        val process = try {
            startFfmpeg(filePath, startMs)
        } catch (e: Exception) {
            AppLogger.warn(TAG, "decodeRangeToFloat 启动 FFmpeg 失败: $filePath", e)
            return FloatArray(0)
        }

        try {
            val maxBytes = (durationMs * sampleRate / 1000 * bytesPerFrame).coerceAtLeast(0)
            val buffer = ByteArray(READ_BUFFER_SIZE)
            val out = ByteArrayOutputStream()
            var bytesRead = 0L
            // Stops early if superseded and returns whatever was decoded so far.
            while (bytesRead < maxBytes && active(gen)) {
                val toRead = (maxBytes - bytesRead).toInt().coerceAtMost(READ_BUFFER_SIZE)
                val read = process.inputStream.read(buffer, 0, toRead)
                if (read <= 0) break
                out.write(buffer, 0, read)
                bytesRead += read
            }
            val bytes = out.toByteArray()
            // Two bytes per sample. An odd trailing byte is ignored.
            val samples = bytes.size / 2
            val result = FloatArray(samples)
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until samples) {
                // Dividing by 32768 maps −32768 to exactly −1.0. Positive full scale lands just
                // under 1.0.
                result[i] = bb.getShort().toFloat() / 32768f
            }
            return result
        } catch (e: Exception) {
            AppLogger.warn(TAG, "decodeRangeToFloat 解码失败: $filePath", e)
            return FloatArray(0)
        } finally {
            process.destroy()
        }
    }

    // endregion

    // region 播放逻辑

    /**
     * Plays the playlist from [startIndex], starting [startMs] into that track, on to its end.
     */
    private fun playFromIndex(startIndex: Int, gen: Int, startMs: Long = 0L) {
        var accumulatedMs = 0L
        val durations = trackDurationsMs
        val pl = playlist
        for (i in 0 until startIndex.coerceAtMost(pl.size)) {
            accumulatedMs += durations[i] ?: 0L
        }
        // The part of the track already heard: the seek offset, or the head that the previous
        // crossfade mixed in. The track starts after it, and its position counts it.
        var headMs = startMs

        for (index in startIndex until pl.size) {
            if (!active(gen)) break

            val filePath = pl[index]
            _currentTrackIndex.value = index

            // A track the probe thread has not reached yet is probed here, so that it still
            // crossfades.
            val trackDuration = durations.getOrPut(index) { probeDuration(filePath) }
            val hasNext = index + 1 < pl.size
            // Needs a known duration over 2 × crossfadeMs (2000 ms) and a following track.
            // Tracks whose duration cannot be read (0) take the simple path.
            val canCrossfade = hasNext && trackDuration > crossfadeMs * 2

            accumulatedMs = if (canCrossfade) {
                playTrackWithCrossfade(filePath, index, headMs, accumulatedMs + headMs, gen, pl)
            } else {
                playTrackSimple(filePath, headMs, accumulatedMs + headMs, gen)
            }
            headMs = if (canCrossfade) crossfadeMs else 0L
        }

        if (active(gen)) {
            _playbackState.value = PlaybackState.COMPLETED
            _events.tryEmit(PlayerEvent.PlaylistCompleted)
            AppLogger.info(TAG, "播放列表全部完成")
        }
    }

    private fun playTrackSimple(filePath: String, startMs: Long, accumulatedMs: Long, gen: Int): Long {
        val process = startFfmpeg(filePath, startMs)
        ffmpegProcess = process

        val line = openSourceDataLine()
        sourceDataLine = line

        _playbackState.value = PlaybackState.PLAYING

        val buffer = ByteArray(READ_BUFFER_SIZE)
        var bytesWritten = 0L

        while (active(gen)) {
            if (paused) { Thread.sleep(10); continue }
            val read = process.inputStream.read(buffer)
            if (read <= 0) break
            writeFully(line, buffer, 0, read, gen)
            bytesWritten += read

            val trackMs = (bytesWritten / bytesPerMs).toLong()
            if (active(gen)) _currentPosition.value = accumulatedMs + trackMs
        }

        val failed = decodeFailed(process, bytesWritten, gen)
        if (active(gen)) {
            line.drain()
        }
        line.close()
        sourceDataLine = null
        process.destroy()
        ffmpegProcess = null
        if (failed) throw IllegalStateException("FFmpeg 无法解码: $filePath")

        val trackMs = (bytesWritten / bytesPerMs).toLong()
        return accumulatedMs + trackMs
    }

    private fun playTrackWithCrossfade(
        filePath: String,
        index: Int,
        startMs: Long,
        accumulatedMs: Long,
        gen: Int,
        pl: List<String>,
    ): Long {
        val trackDuration = trackDurationsMs[index] ?: 0L
        val crossfadeStartMs = trackDuration - crossfadeMs

        val outProcess = startFfmpeg(filePath, startMs)
        ffmpegProcess = outProcess

        val line = openSourceDataLine()
        sourceDataLine = line

        _playbackState.value = PlaybackState.PLAYING

        val outBuffer = ByteArray(READ_BUFFER_SIZE)
        var bytesWritten = 0L

        // For a 180000 ms track started at 0: (180000 − 1000) × 44100 / 1000 × 4 = 31575600 bytes,
        // whole frames, are played plainly before mixing starts.
        val crossfadeStartBytes = (crossfadeStartMs - startMs) * sampleRate / 1000 * bytesPerFrame

        while (active(gen)) {
            if (paused) { Thread.sleep(10); continue }
            if (bytesWritten >= crossfadeStartBytes) break

            // Caps the read so the plain phase never reads past the crossfade start.
            val maxRead = minOf(READ_BUFFER_SIZE, (crossfadeStartBytes - bytesWritten).toInt())
            val read = outProcess.inputStream.read(outBuffer, 0, maxRead)
            if (read <= 0) break

            writeFully(line, outBuffer, 0, read, gen)
            bytesWritten += read

            val trackMs = (bytesWritten / bytesPerMs).toLong()
            if (active(gen)) _currentPosition.value = accumulatedMs + trackMs
        }

        // Stopped during the plain phase: the next process is never started, and the position
        // reached so far is returned.
        if (!active(gen)) {
            line.close(); sourceDataLine = null
            outProcess.destroy(); ffmpegProcess = null
            val trackMs = (bytesWritten / bytesPerMs).toLong()
            return accumulatedMs + trackMs
        }

        val nextIndex = index + 1
        val nextFilePath = pl[nextIndex]
        val inProcess = startFfmpeg(nextFilePath, 0L)
        nextFfmpegProcess = inProcess

        val inBuffer = ByteArray(READ_BUFFER_SIZE)
        // 1000 × 176.4 = 176400 bytes, a whole number of 4-byte frames.
        val crossfadeBytes = (crossfadeMs * bytesPerMs).toInt()
        var crossfadeWritten = 0

        while (active(gen) && crossfadeWritten < crossfadeBytes) {
            if (paused) { Thread.sleep(10); continue }
            val remaining = minOf(READ_BUFFER_SIZE, crossfadeBytes - crossfadeWritten)

            val outRead = outProcess.inputStream.read(outBuffer, 0, remaining)
            val inRead = inProcess.inputStream.read(inBuffer, 0, remaining)

            // The loop continues while either stream still yields data. A side that has ended
            // contributes silence.
            if (outRead <= 0 && inRead <= 0) break

            val actualBytes = maxOf(outRead, 0)
            // Rounds down to a whole 16-bit sample, so an odd trailing byte from a short read is
            // dropped.
            val alignedBytes = (actualBytes / 2) * 2
            val inAlignedBytes = (maxOf(inRead, 0) / 2) * 2
            val mixLen = maxOf(alignedBytes, inAlignedBytes)

            // Gain ramps linearly from out=1, in=0 towards out=0, in=1 across crossfadeBytes.
            val progress = crossfadeWritten.toFloat() / crossfadeBytes
            val outGain = 1f - progress
            val inGain = progress

            val outShorts = ByteBuffer.wrap(outBuffer, 0, alignedBytes)
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val inShorts = ByteBuffer.wrap(inBuffer, 0, inAlignedBytes)
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()

            val mixedBytes = ByteArray(mixLen)
            val mixedShorts = ByteBuffer.wrap(mixedBytes)
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()

            val outLen = outShorts.remaining()
            val inLen = inShorts.remaining()
            val mixShortLen = maxOf(outLen, inLen)

            for (s in 0 until mixShortLen) {
                val outSample = if (s < outLen) outShorts.get().toFloat() else 0f
                val inSample = if (s < inLen) inShorts.get().toFloat() else 0f
                val mixed = (outSample * outGain + inSample * inGain).toInt()
                    .coerceIn(-32768, 32767)
                mixedShorts.put(mixed.toShort())
            }

            writeFully(line, mixedBytes, 0, mixLen, gen)
            crossfadeWritten += mixLen
            bytesWritten += mixLen

            val trackMs = (bytesWritten / bytesPerMs).toLong()
            if (active(gen)) _currentPosition.value = accumulatedMs + trackMs
        }

        outProcess.destroy()
        // After the window the incoming process becomes the current one, so stopPlayback kills it.
        ffmpegProcess = inProcess
        nextFfmpegProcess = null

        // The incoming track goes on in playFromIndex after the crossfadeMs head mixed in here,
        // so that it can crossfade into the track after it.

        if (active(gen)) {
            line.drain()
        }
        line.close()
        sourceDataLine = null
        inProcess.destroy()
        ffmpegProcess = null

        val trackMs = (bytesWritten / bytesPerMs).toLong()
        return accumulatedMs + trackMs
    }

    // endregion

    // region Process helpers

    private fun startFfmpeg(filePath: String, seekMs: Long): Process {
        val ffmpegPath = FFmpegResolver.find()
            ?: throw IllegalStateException("FFmpeg 不可用，无法播放音频")

        val args = mutableListOf(ffmpegPath, "-hide_banner", "-loglevel", "error")
        // -ss goes before -i so FFmpeg seeks in the input. Locale.ROOT keeps a dot as the decimal
        // separator: 1500 ms becomes "1.500".
        if (seekMs > 0) {
            args.addAll(listOf("-ss", "%.3f".format(Locale.ROOT, seekMs / 1000.0)))
        }
        // Raw s16le, 2 channels, at sampleRate to stdout ("-"). This must stay in step with
        // audioFormat, or playback pitch and speed change.
        args.addAll(listOf("-i", filePath, "-f", "s16le", "-ac", channels.toString(), "-ar", sampleRate.toString(), "-"))

        val process = ProcessBuilder(args)
            .redirectErrorStream(false)
            .start()

        // Drain stderr so FFmpeg never blocks on a full pipe.
        Thread {
            try {
                process.errorStream.use { it.readBytes() }
            } catch (_: Exception) { }
        }.apply { name = "FFmpeg-stderr"; isDaemon = true; start() }

        return process
    }

    /**
     * True when FFmpeg ended with an error before giving any PCM (a missing or undecodable file),
     * for the current generation only. Its exception then reaches [reportError].
     */
    private fun decodeFailed(process: Process, bytesRead: Long, gen: Int): Boolean =
        bytesRead == 0L && active(gen) && process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() != 0

    private fun openSourceDataLine(): SourceDataLine {
        val info = DataLine.Info(SourceDataLine::class.java, audioFormat)
        val line = AudioSystem.getLine(info) as SourceDataLine
        line.open(audioFormat)
        line.start()
        return line
    }

    /**
     * Writes all [len] bytes. pause() stops the line, which makes a blocked write return early;
     * the rest is written after resume, so that a pause loses no audio.
     */
    private fun writeFully(line: SourceDataLine, bytes: ByteArray, off: Int, len: Int, gen: Int) {
        var done = 0
        while (done < len && active(gen)) {
            if (paused) { Thread.sleep(10); continue }
            done += line.write(bytes, off + done, len - done)
        }
    }

    private fun probeDuration(filePath: String): Long {
        // Without FFmpeg the duration is 0, which also disables the crossfade for that track.
        val ffmpegPath = FFmpegResolver.find() ?: return 0
        return try {
            // FFmpeg prints the "Duration:" line to stderr when it is given no output, so stderr
            // is merged into the stream that is read.
            val process = ProcessBuilder(ffmpegPath, "-hide_banner", "-i", filePath)
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().use { it.readText() }
            // The whole output is read first, so the pipe cannot fill while this waits.
            process.waitFor(10, TimeUnit.SECONDS)

            // "Duration: 00:03:25.47" gives (0*3600 + 3*60 + 25.47) * 1000 = 205470 ms. No match,
            // or an exception, yields 0.
            val regex = Regex("""Duration:\s+(\d+):(\d+):(\d+(?:\.\d+)?)""")
            val match = regex.find(output)
            if (match != null) {
                val h = match.groupValues[1].toLong()
                val m = match.groupValues[2].toLong()
                val s = match.groupValues[3].toDouble()
                ((h * 3600 + m * 60 + s) * 1000).toLong()
            } else 0
        } catch (e: Exception) {
            AppLogger.warn(TAG, "探测时长失败: $filePath", e)
            0
        }
    }

    // endregion

    // region 停止

    private fun stopPlayback() {
        stopRequested = true
        paused = false
        loopingActive = false
        // Processes are killed and the line is closed before the join, so a thread blocked in
        // read() or write() is released within the 100 ms wait.
        ffmpegProcess?.destroyForcibly()
        ffmpegProcess = null
        nextFfmpegProcess?.destroyForcibly()
        nextFfmpegProcess = null
        sourceDataLine?.apply { stop(); close() }
        sourceDataLine = null
        // The generation is bumped before joining, so the running thread sees itself as stale on
        // its next active() check. This holds even if a new thread clears stopRequested first.
        playGeneration++
        playThread?.join(100)
        playThread = null
        // The probe thread runs on until its playlist is replaced. The 50 ms wait is only a bound.
        probeThread?.join(50)
        probeThread = null
        // Every stop ends in IDLE at position 0, even if nothing was playing.
        _playbackState.value = PlaybackState.IDLE
        _currentPosition.value = 0L
    }

    // endregion
}

/**
 * Computes the playback window for each section of a single medley segment.
 *
 * The segment plays as [plainStartMs..plainEndMs]   — pure, no mixing
 *                   [transitionOutStartMs..cutOutPointMs]   — fading out into the next segment
 *                   (and [transitionInStartMs..transitionInEndMs] — fading in from the previous)
 *
 * [microFadeMs] is the duration applied when [TransitionType.HARD_CUT] is set,
 * preventing a sudden audible click at the cut point.
 *
 * This function is pure (no platform dependencies).
 */
internal fun computeSegmentPlaybackRange(
    segment: MedleySegment,
    nextSegment: MedleySegment?,
    microFadeMs: Long = 10L,
): SegmentPlaybackRange {
    // Negative cut points clamp to 0. An inverted segment (cutOut before cutIn) becomes
    // zero-length instead of negative.
    val cutIn = segment.cutInPointMs.coerceAtLeast(0L)
    val cutOut = segment.cutOutPointMs.coerceAtLeast(cutIn)
    val segDur = (cutOut - cutIn).coerceAtLeast(0L)

    // The transition is capped at half the segment length. For example, a 4000 ms segment allows
    // at most 2000 ms, even if 5000 ms is requested. HARD_CUT uses microFadeMs under the same cap.
    val transMs =
        if (nextSegment != null) {
            when (segment.transitionOut.type) {
                // HARD_CUT still needs the micro-fade to avoid popping at the boundary.
                TransitionType.HARD_CUT -> microFadeMs.coerceAtMost(segDur / 2)
                else -> segment.transitionOut.durationMs.coerceIn(0L, segDur / 2)
            }
        } else {
            0L // Last segment: no transition-out needed.
        }

    // Keeps the fade start inside cutIn..cutOut, so plainEndMs never precedes plainStartMs.
    val transitionOutStart = (cutOut - transMs).coerceIn(cutIn, cutOut)

    // The next segment's fade-in reuses transMs but is clamped to its own length. With transMs
    // 2000 and a 1000 ms next segment, transitionInEnd is nextCutIn + 1000.
    val nextCutIn = nextSegment?.cutInPointMs?.coerceAtLeast(0L) ?: 0L
    val nextCutOut = nextSegment?.cutOutPointMs?.coerceAtLeast(nextCutIn) ?: nextCutIn
    val transitionInEnd = nextSegment
        ?.let { (nextCutIn + transMs).coerceIn(nextCutIn, nextCutOut) }
        ?: 0L

    // For the last segment, the transition-out window is empty (both ends at cutOut) and both
    // transition-in fields are 0.
    return SegmentPlaybackRange(
        plainStartMs = cutIn,
        plainEndMs = transitionOutStart,
        transitionOutStartMs = transitionOutStart,
        transitionOutEndMs = cutOut,
        transitionInStartMs = if (nextSegment != null) nextCutIn else 0L,
        transitionInEndMs = transitionInEnd,
    )
}
