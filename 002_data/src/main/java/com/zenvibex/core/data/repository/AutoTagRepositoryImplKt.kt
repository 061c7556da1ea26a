package com.zenvibex.core.data.repository

import java.security.MessageDigest

// Song ids are the lowercase hex MD5 of the file path.
fun generateSongId(filePath: String): String {
    val digest = MessageDigest.getInstance("MD5")
    // Kotlin's toByteArray uses UTF-8. The 16 digest bytes give 32 hex characters, and "%02x"
    // keeps a leading zero, so 0x0a becomes "0a".
    return digest.digest(filePath.toByteArray()).joinToString("") { "%02x".format(it) }
}
