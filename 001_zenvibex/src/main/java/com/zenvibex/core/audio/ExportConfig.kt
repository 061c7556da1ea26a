/*
 * Holds the default export naming template as a compile-time constant string.
 */
package com.zenvibex.core.audio

object ExportConfig {
    const val DEFAULT_NAMING_TEMPLATE = "{title}_{artist}_{start}"
}
