package com.zenvibex.core.audio

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Levels are integers in [VOLUME_MIN, VOLUME_MAX]. Each call writes the flows one after another,
 * so a collector can see one volume already changed while the other still holds its old value.
 */
class VolumeController {
    private val _vocalVolume = MutableStateFlow(DEFAULT_VOLUME)
    private val _accompanimentVolume = MutableStateFlow(DEFAULT_VOLUME)
    private val _linkedLockEnabled = MutableStateFlow(false)
    private val _currentPreset = MutableStateFlow(VolumePreset.ORIGINAL)

    /** Observable vocal volume state (0-100). */
    val vocalVolume: StateFlow<Int> = _vocalVolume.asStateFlow()

    /** Observable accompaniment volume state (0-100). */
    val accompanimentVolume: StateFlow<Int> = _accompanimentVolume.asStateFlow()

    /** Whether linked lock is enabled (vocal + accompaniment always equals 100). */
    val linkedLockEnabled: StateFlow<Boolean> = _linkedLockEnabled.asStateFlow()

    /** Currently active preset (CUSTOM if manually adjusted). */
    val currentPreset: StateFlow<VolumePreset> = _currentPreset.asStateFlow()

    /** Get the vocal volume as a linear gain (0.0 - 1.0). */
    fun getVocalGain(): Float = _vocalVolume.value.toFloat() / VOLUME_MAX

    /** Get the accompaniment volume as a linear gain (0.0 - 1.0). */
    fun getAccompanimentGain(): Float = _accompanimentVolume.value.toFloat() / VOLUME_MAX

    /**
     * Set the vocal volume level (0-100).
     *
     * When linked lock is enabled, the accompaniment volume is automatically
     * adjusted so that vocal + accompaniment always equals VOLUME_MAX.
     *
     * @param volume the vocal volume level, clamped to [0, 100].
     */
    fun setVocalVolume(volume: Int) {
        val clamped = volume.coerceIn(VOLUME_MIN, VOLUME_MAX)
        _vocalVolume.value = clamped

        if (_linkedLockEnabled.value) {
            // With the lock on, the other volume becomes the complement: vocal 30 sets
            // accompaniment to 70. The input is already clamped, so the result always stays within
            // 0..100.
            val newAccomp = (VOLUME_MAX - clamped).coerceIn(VOLUME_MIN, VOLUME_MAX)
            _accompanimentVolume.value = newAccomp
        }
        // Any manual change marks the state CUSTOM, even when the new levels match a preset.
        _currentPreset.value = VolumePreset.CUSTOM
    }

    /**
     * Set the accompaniment volume level (0-100).
     *
     * When linked lock is enabled, the vocal volume is automatically
     * adjusted so that vocal + accompaniment always equals VOLUME_MAX.
     *
     * @param volume the accompaniment volume level, clamped to [0, 100].
     */
    fun setAccompanimentVolume(volume: Int) {
        val clamped = volume.coerceIn(VOLUME_MIN, VOLUME_MAX)
        _accompanimentVolume.value = clamped

        if (_linkedLockEnabled.value) {
            val newVocal = (VOLUME_MAX - clamped).coerceIn(VOLUME_MIN, VOLUME_MAX)
            _vocalVolume.value = newVocal
        }
        _currentPreset.value = VolumePreset.CUSTOM
    }

    /**
     * Enable or disable the linked lock mode.
     *
     * When enabled, vocal + accompaniment will always equal VOLUME_MAX.
     * Enabling the lock immediately enforces the constraint by adjusting
     * the accompaniment volume based on the current vocal volume.
     *
     * @param enabled true to enable linked lock, false to disable.
     */
    fun setLinkedLock(enabled: Boolean) {
        _linkedLockEnabled.value = enabled
        if (enabled) {
            // Enabling keeps the vocal level and derives the accompaniment from it. From the
            // default vocal of 100, accompaniment drops to 0.
            _accompanimentVolume.value = (VOLUME_MAX - _vocalVolume.value)
                .coerceIn(VOLUME_MIN, VOLUME_MAX)
        }
        // Both enabling and disabling the lock mark the state CUSTOM.
        _currentPreset.value = VolumePreset.CUSTOM
    }

    /**
     * Apply a volume preset to both volumes at once.
     *
     * @param preset the preset to apply.
     */
    fun applyPreset(preset: VolumePreset) {
        _currentPreset.value = preset
        // Preset levels need not add up to VOLUME_MAX (ORIGINAL is 100 + 100), so the lock is
        // cleared for every preset, CUSTOM included.
        _linkedLockEnabled.value = false

        when (preset) {
            VolumePreset.ORIGINAL -> {
                // Written directly without clamping. All preset values lie within 0..100.
                _vocalVolume.value = 100
                _accompanimentVolume.value = 100
            }
            VolumePreset.ACCOMPANIMENT -> {
                _vocalVolume.value = 0
                _accompanimentVolume.value = 100
            }
            VolumePreset.SMART_PAD -> {
                _vocalVolume.value = 15
                _accompanimentVolume.value = 100
            }
            VolumePreset.CUSTOM -> {
                // Volumes are left unchanged.
            }
        }
    }

    /**
     * Restore volumes from a memory bank.
     *
     * This sets the volumes to the stored values, marks the preset as CUSTOM
     * and disables the linked lock.
     *
     * @param vocal the vocal volume to restore.
     * @param accompaniment the accompaniment volume to restore.
     */
    fun restoreFromMemory(vocal: Int, accompaniment: Int) {
        // Each value is clamped on its own. The pair is not forced to sum to VOLUME_MAX, so 80/90
        // is stored as given.
        _vocalVolume.value = vocal.coerceIn(VOLUME_MIN, VOLUME_MAX)
        _accompanimentVolume.value = accompaniment.coerceIn(VOLUME_MIN, VOLUME_MAX)
        _currentPreset.value = VolumePreset.CUSTOM
        _linkedLockEnabled.value = false
    }

    /** Reset both volumes to the default level (100). */
    fun reset() {
        _vocalVolume.value = DEFAULT_VOLUME
        _accompanimentVolume.value = DEFAULT_VOLUME
        _linkedLockEnabled.value = false
        // Matches the state of a newly created instance.
        _currentPreset.value = VolumePreset.ORIGINAL
    }

    companion object {
        const val VOLUME_MAX = 100
        const val VOLUME_MIN = 0
        const val DEFAULT_VOLUME = 100
    }
}
