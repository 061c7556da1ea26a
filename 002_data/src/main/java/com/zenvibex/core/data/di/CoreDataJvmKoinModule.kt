package com.zenvibex.core.data.di

import com.zenvibex.core.data.local.StructureCacheSerializer
import com.zenvibex.core.data.repository.AutoTagRepository
import com.zenvibex.core.data.repository.AutoTagRepositoryImpl
import com.zenvibex.core.data.repository.LyricRepository
import com.zenvibex.core.data.repository.LyricRepositoryImpl
import com.zenvibex.core.data.repository.SongCleanupService
import com.zenvibex.core.data.repository.StructureCacheRepository
import org.koin.dsl.module

/**
 * Koin module providing JVM-specific implementations for core data components.
 */
val coreDataJvmModule = module {
    // Structure cache serializer
    single { StructureCacheSerializer() }
    
    // Structure cache repository
    single {
        // Both arguments are resolved by type from the loaded Koin modules.
        StructureCacheRepository(
            queries = get(),
            serializer = get()
        )
    }
    
    // Lyric repository
    single { LyricRepositoryImpl(get()) } // Register concrete type
    // Resolves the concrete singleton, so lookups by interface and by concrete type share one
    // instance; a separate constructor call here would create a second instance.
    single<LyricRepository> { get<LyricRepositoryImpl>() } // Alias as interface
    
    // Auto-tag repository
    single { AutoTagRepositoryImpl(get()) } // Register concrete type
    // Same aliasing as above: one instance serves both types.
    single<AutoTagRepository> { get<AutoTagRepositoryImpl>() } // Alias as interface
    
    // Song cleanup service
    single {
        SongCleanupService(
            songQueries = get(),
            lyricCacheQueries = get()
        )
    }
}
