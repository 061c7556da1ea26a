/*
 * Describes one broken rule; severity defaults to ERROR and indices to empty.
 */
package com.zenvibex.core.audio.medley.scoring

data class ConstraintViolation(
    val rule: String,
    val description: String,
    val severity: ViolationSeverity = ViolationSeverity.ERROR,
    val involvedIndices: List<Int> = emptyList()
)
