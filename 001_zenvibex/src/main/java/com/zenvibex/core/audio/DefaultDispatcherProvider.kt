/*
 * Supplies the standard kotlinx.coroutines dispatchers through DispatcherProvider, each property
 * fixed for the instance's lifetime.
 */
package com.zenvibex.core.audio

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Default implementation that uses the standard kotlinx.coroutines dispatchers.
 */
class DefaultDispatcherProvider : DispatcherProvider {
    /**
     * Dispatchers.Main needs a main-dispatcher module at runtime; without one, using it throws.
     */
    override val main: CoroutineDispatcher = Dispatchers.Main
    override val io: CoroutineDispatcher = Dispatchers.IO
    override val default: CoroutineDispatcher = Dispatchers.Default
    override val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
}
