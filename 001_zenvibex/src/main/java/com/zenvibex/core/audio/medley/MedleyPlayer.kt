package com.zenvibex.core.audio.medley

/** Preview highlight duration in milliseconds. */
private const val PREVIEW_HIGHLIGHT_MS = 1000L // 1 second
