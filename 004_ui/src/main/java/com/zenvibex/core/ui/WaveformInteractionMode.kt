/*
 * Lists three waveform interaction modes: EDIT, PAN and MIXED.
 */
package com.zenvibex.core.ui

enum class WaveformInteractionMode { EDIT, PAN, MIXED }
