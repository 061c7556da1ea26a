/*
 * Fixed settings for a .tflite source-separation model: asset and download names, a memory cap,
 * the audio format it expects, tensor names and shapes, thread and warm-up counts, and the length
 * of a quick-start pass.
 */
package com.zenvibex.core.audio.separation

object DemucsConfig {

    const val MODEL_ASSET_NAME = "demucs_quantized.tflite"

    const val MODEL_DOWNLOAD_NAME = "demucs_quantized.tflite"

    const val MODEL_MD5_CHECKSUM = "a1b2c3d4e5f6a7b8c9d0e1f2a3b4c5d6"

    /**
     * 30 * 1024 * 1024 = 31457280 bytes, which fits in an Int without overflow.
     */
    const val MODEL_MEMORY_LIMIT_BYTES: Int = 30 * 1024 * 1024

    // === Audio Format ===

    const val SAMPLE_RATE = 48000

    const val SEGMENT_FRAMES = 2048

    const val SEGMENT_DURATION_SEC = 10

    /**
     * Set before INPUT_SHAPE and OUTPUT_SHAPE are built, since object members initialise in
     * source order; 48000 * 10 = 480000.
     */
    val SEGMENT_SAMPLES: Int = SAMPLE_RATE * SEGMENT_DURATION_SEC

    const val NUM_CHANNELS = 2

    // === Model I/O Tensors ===

    const val INPUT_TENSOR_NAME = "input_audio"

    val INPUT_SHAPE = intArrayOf(1, SEGMENT_SAMPLES, NUM_CHANNELS)

    const val OUTPUT_TENSOR_NAME = "output_audio"

    const val OUTPUT_SOURCE_INDEX_ACCOMPANIMENT = 0

    const val OUTPUT_SOURCE_INDEX_VOCAL = 1

    /**
     * The leading 2 matches the source indices above, with slot 0 for accompaniment and slot 1 for
     * vocal, each laid out as samples by channels like the input.
     */
    val OUTPUT_SHAPE = intArrayOf(2, SEGMENT_SAMPLES, NUM_CHANNELS)

    // === Inference Config ===

    const val INFERENCE_THREADS = 4

    const val WARM_UP_ITERATIONS = 3

    // === Quick-start separation ===

    const val QUICK_START_DURATION_SEC = 30

    /**
     * 48000 * 30 = 1440000 samples per channel, exactly three 10-second segments.
     */
    val QUICK_START_SAMPLES: Int = SAMPLE_RATE * QUICK_START_DURATION_SEC
}
