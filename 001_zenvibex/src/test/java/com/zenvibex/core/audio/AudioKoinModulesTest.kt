/*
 * Starts the global Koin context with the data, desktop audio and medley modules together, then
 * asks it for every registered primary type. Any definition whose dependencies cannot be met fails
 * here. It also checks that PlayerWrapper is bound to the desktop class and that MedleyPlayer
 * resolves to one shared instance.
 */
package com.zenvibex.core.audio

import com.zenvibex.core.audio.di.desktopAudioKoinModule
import com.zenvibex.core.audio.di.medleyAudioKoinModule
import com.zenvibex.core.audio.medley.MedleyPlayer
import com.zenvibex.core.audio.player.DesktopPlayerWrapper
import com.zenvibex.core.audio.player.PlayerWrapper
import com.zenvibex.core.data.di.desktopDataKoinModule
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class AudioKoinModulesTest {

    @OptIn(KoinInternalApi::class)
    @Test
    fun `the three modules loaded together resolve every registered type`() {
        val home = Files.createTempDirectory("zv-koin-home").toFile()
        val oldHome = System.getProperty("user.home")
        // Points user.home at an empty temporary folder while the graph is built; the finally
        // block restores it.
        System.setProperty("user.home", home.absolutePath)
        try {
            val koin = startKoin {
                modules(desktopDataKoinModule, desktopAudioKoinModule, medleyAudioKoinModule)
            }.koin
            // instanceRegistry is internal Koin API, hence the OptIn on this test.
            val types = koin.instanceRegistry.instances.values
                .map { it.beanDefinition.primaryType }.distinct()
            // A lower bound of 50 keeps an empty or partly loaded graph from passing.
            assertTrue(types.size >= 50, "registered types: ${types.size}")
            for (type in types) {
                val instance: Any = koin.get(type, null, null)
                assertTrue(type.isInstance(instance), "$type")
            }
            assertIs<DesktopPlayerWrapper>(koin.get<PlayerWrapper>())
            assertSame(koin.get<MedleyPlayer>(), koin.get<MedleyPlayer>())
        } finally {
            // stopKoin releases the global context so later tests can start their own.
            stopKoin()
            System.setProperty("user.home", oldHome)
            home.deleteRecursively()
        }
    }
}
