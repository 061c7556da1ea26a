/*
 * Pairs a validity flag with its list of violations.
 */
package com.zenvibex.core.audio.medley.scoring

data class ConstraintViolationResult(
    val isValid: Boolean,
    val violations: List<ConstraintViolation>
)
