/*
 * Database entry point exposing one query object per table, with transaction support from
 * Transacter. The companion's schema and invoke delegate to schema and newInstance from the
 * coredata package, so callers create an instance with KaraokeDatabase(driver).
 */
package com.zenvibex.core.data.local

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.zenvibex.core.data.local.coredata.newInstance
import com.zenvibex.core.data.local.coredata.schema

interface KaraokeDatabase : Transacter {
    val cutRecordQueries: CutRecordQueries

    val lyricCacheQueries: LyricCacheQueries

    val sceneExclusionQueries: SceneExclusionQueries

    val scenePresetQueries: ScenePresetQueries

    val songQueries: SongQueries

    val songAutoTagsQueries: SongAutoTagsQueries

    val songStructureCacheQueries: SongStructureCacheQueries

    companion object {
        val schema: SqlSchema<QueryResult.Value<Unit>>
            get() = KaraokeDatabase::class.schema

        operator fun invoke(driver: SqlDriver): KaraokeDatabase =
            KaraokeDatabase::class.newInstance(driver)
    }
}
