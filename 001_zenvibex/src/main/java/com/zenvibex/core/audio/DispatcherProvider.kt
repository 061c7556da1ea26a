/*
 * Declares four coroutine dispatchers as properties that an implementation supplies in place of
 * direct Dispatchers references.
 */
package com.zenvibex.core.audio

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Abstraction for kotlinx.coroutines dispatchers.
 */
interface DispatcherProvider {
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
    val unconfined: CoroutineDispatcher
}
