/*
 * Pairs outgoing and incoming sample arrays with a transition progress fraction.
 */
package com.zenvibex.core.model.medley

data class TransitionFrame(
    val outgoing: FloatArray,
    val incoming: FloatArray,
    val progress: Float  // 0.0 → 1.0
)
