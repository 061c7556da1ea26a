/*
 * Builds the desktop data layer for Koin on a SQLite file in the user's home directory. When the
 * database singleton is first resolved, the file is opened or created, migrated, wrapped in
 * KaraokeDatabase and seeded with system scene presets. Each query object and repository is then
 * resolved from that one database, so they all share a single driver.
 */
package com.zenvibex.core.data.di

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import app.cash.sqldelight.db.SqlDriver
import com.zenvibex.core.data.local.CutRecordQueries
import com.zenvibex.core.data.local.DesktopDbMigrator
import com.zenvibex.core.data.local.KaraokeDatabase
import com.zenvibex.core.data.local.LyricCacheQueries
import com.zenvibex.core.data.local.SceneExclusionQueries
import com.zenvibex.core.data.local.ScenePresetQueries
import com.zenvibex.core.data.local.SongAutoTagsQueries
import com.zenvibex.core.data.local.SongQueries
import com.zenvibex.core.data.local.SongStructureCacheQueries
import com.zenvibex.core.data.repository.MusicRepository
import com.zenvibex.core.data.repository.MusicRepositoryImpl
import com.zenvibex.core.data.repository.SceneRepository
import com.zenvibex.core.data.repository.SceneRepositoryImpl
import com.zenvibex.core.model.FilterRules
import com.zenvibex.core.model.ScenePreset
import java.io.File
import kotlinx.serialization.json.Json
import org.koin.dsl.module

val desktopDataKoinModule = module {
    includes(coreDataJvmModule)

    single<KaraokeDatabase> {
        // mkdirs runs before the driver opens the file, because SQLite cannot create a file inside
        // a folder that does not exist; its result is ignored when the folder already exists.
        val dbDir = File(System.getProperty("user.home"), ".zenvibex/data").apply { mkdirs() }
        val dbFile = File(dbDir, "zenvibex.db")
        val url = "jdbc:sqlite:${dbFile.absolutePath}"
        val driver: SqlDriver = JdbcSqliteDriver(url)
        // Migration runs on the raw driver before KaraokeDatabase wraps it and before seeding
        // queries the preset table.
        DesktopDbMigrator.migrate(driver)
        val db = KaraokeDatabase(driver)
        seedSystemPresets(db)
        db
    }

    // Each query singleton is taken from the one database singleton, so every query reads and
    // writes through the same JDBC connection.
    single<SongQueries> { get<KaraokeDatabase>().songQueries }
    single<ScenePresetQueries> { get<KaraokeDatabase>().scenePresetQueries }
    single<SceneExclusionQueries> { get<KaraokeDatabase>().sceneExclusionQueries }
    single<CutRecordQueries> { get<KaraokeDatabase>().cutRecordQueries }
    single<LyricCacheQueries> { get<KaraokeDatabase>().lyricCacheQueries }
    single<SongStructureCacheQueries> { get<KaraokeDatabase>().songStructureCacheQueries }
    single<SongAutoTagsQueries> { get<KaraokeDatabase>().songAutoTagsQueries }

    single<MusicRepositoryImpl> { MusicRepositoryImpl(get()) }
    // The interface binding returns the impl singleton, so MusicRepository and MusicRepositoryImpl
    // resolve to the same instance; SceneRepository is bound the same way.
    single<MusicRepository> { get<MusicRepositoryImpl>() }
    single<SceneRepositoryImpl> { SceneRepositoryImpl(get(), get()) }
    single<SceneRepository> { get<SceneRepositoryImpl>() }
}

// Inserts the built-in scene presets once, when no system presets exist yet.
private fun seedSystemPresets(database: KaraokeDatabase) {
    val existing = database.scenePresetQueries.getSystemPresets().executeAsList()
    // Seeding is all-or-nothing per database: if even one system preset exists, none of the list
    // below is inserted.
    if (existing.isNotEmpty()) return

    val json = Json { ignoreUnknownKeys = true }
    val presets = listOf(
        ScenePreset(
            id = "scene_driving", name = "驾车驰骋", icon = "🚗", isSystem = true,
            filterRules = FilterRules(bpmMin = 100, bpmMax = 130, preferredEnergy = 2),
            sortOrder = 0,
        ),
        ScenePreset(
            id = "scene_party", name = "热舞派对", icon = "💃", isSystem = true,
            filterRules = FilterRules(bpmMin = 120, bpmMax = 160, minEnergy = 2),
            sortOrder = 1,
        ),
        ScenePreset(
            id = "scene_leisure", name = "午后休闲", icon = "☕", isSystem = true,
            filterRules = FilterRules(bpmMin = 60, bpmMax = 90, preferredEnergy = 0),
            sortOrder = 2,
        ),
        ScenePreset(
            id = "scene_relax", name = "睡前放松", icon = "🌙", isSystem = true,
            filterRules = FilterRules(bpmMin = 40, bpmMax = 70, preferredEnergy = 0, maxEnergy = 1),
            sortOrder = 3,
        ),
    )
    // The transaction wraps all four inserts, so a failure in any one of them leaves no partial
    // seed behind.
    database.scenePresetQueries.transaction {
        presets.forEach { preset ->
            database.scenePresetQueries.insertPreset(
                id = preset.id,
                name = preset.name,
                icon = preset.icon,
                isSystem = if (preset.isSystem) 1L else 0L,
                filterRules = json.encodeToString(FilterRules.serializer(), preset.filterRules),
                sortOrder = preset.sortOrder.toLong(),
            )
        }
    }
}
