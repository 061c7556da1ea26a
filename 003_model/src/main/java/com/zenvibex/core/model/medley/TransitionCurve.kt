/*
 * Lists four fade curve shapes, serializable through kotlinx.serialization.
 */
package com.zenvibex.core.model.medley

import kotlinx.serialization.Serializable

/** 淡变曲线类型 */
@Serializable
enum class TransitionCurve {
    LINEAR,
    EXPONENTIAL,
    LOGARITHMIC,
    S_CURVE;
}
