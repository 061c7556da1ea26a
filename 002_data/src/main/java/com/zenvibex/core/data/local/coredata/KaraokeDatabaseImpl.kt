/*
 * Implements KaraokeDatabase on top of one SqlDriver, which it passes to every query object it
 * exposes, and defines the schema that creates or upgrades the SQLite database. The Schema object
 * creates all seven tables and their indexes directly at version 4. Older databases are instead
 * brought forward by migrate, which runs numbered upgrade steps in order and runs any AfterVersion
 * callbacks between them.
 */
package com.zenvibex.core.data.local.coredata

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.zenvibex.core.data.local.CutRecordQueries
import com.zenvibex.core.data.local.KaraokeDatabase
import com.zenvibex.core.data.local.LyricCacheQueries
import com.zenvibex.core.data.local.SceneExclusionQueries
import com.zenvibex.core.data.local.ScenePresetQueries
import com.zenvibex.core.data.local.SongAutoTagsQueries
import com.zenvibex.core.data.local.SongQueries
import com.zenvibex.core.data.local.SongStructureCacheQueries
import kotlin.reflect.KClass

/**
 * Extension lookup on the KaraokeDatabase class, so callers can get the schema without naming the
 * implementation class.
 */
internal val KClass<KaraokeDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = KaraokeDatabaseImpl.Schema

/**
 * Builds the implementation for a driver the caller has already opened; this class never opens or
 * closes that driver.
 */
internal fun KClass<KaraokeDatabase>.newInstance(driver: SqlDriver): KaraokeDatabase =
    KaraokeDatabaseImpl(driver)

/**
 * Transaction handling is inherited from TransacterImpl, and every query property below uses the
 * same driver.
 */
internal class KaraokeDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), KaraokeDatabase {
  override val cutRecordQueries: CutRecordQueries = CutRecordQueries(driver)

  override val lyricCacheQueries: LyricCacheQueries = LyricCacheQueries(driver)

  override val sceneExclusionQueries: SceneExclusionQueries = SceneExclusionQueries(driver)

  override val scenePresetQueries: ScenePresetQueries = ScenePresetQueries(driver)

  override val songQueries: SongQueries = SongQueries(driver)

  override val songAutoTagsQueries: SongAutoTagsQueries = SongAutoTagsQueries(driver)

  override val songStructureCacheQueries: SongStructureCacheQueries =
      SongStructureCacheQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must equal the highest step in migrateInternal, which takes a database from version 3 to 4.
    // Raising it without adding a step would leave upgraded databases missing the new changes.
    override val version: Long
      get() = 4

    // Runs only on an empty database and writes the final layout, so songs already has mediaKind
    // and removed and no migration step runs afterwards. lyricCache and sceneExclusions name songs
    // and scenePresets before those tables exist. SQLite accepts this because it checks foreign
    // keys when rows change, not when tables are created.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE cutRecords (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    sourceFile TEXT NOT NULL,
          |    startTime INTEGER NOT NULL,
          |    endTime INTEGER NOT NULL,
          |    exportName TEXT NOT NULL,
          |    exported INTEGER NOT NULL,
          |    createdAt INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE lyricCache (
          |    songId TEXT NOT NULL PRIMARY KEY,
          |    lyricType TEXT NOT NULL,
          |    content TEXT NOT NULL,
          |    parsedJson TEXT NOT NULL,
          |    updatedAt INTEGER NOT NULL,
          |    FOREIGN KEY(songId) REFERENCES songs(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE sceneExclusions (
          |    sceneId TEXT NOT NULL,
          |    songId TEXT NOT NULL,
          |    FOREIGN KEY(sceneId) REFERENCES scenePresets(id) ON DELETE CASCADE,
          |    FOREIGN KEY(songId) REFERENCES songs(id) ON DELETE CASCADE,
          |    PRIMARY KEY(sceneId, songId)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE scenePresets (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    icon TEXT NOT NULL,
          |    isSystem INTEGER NOT NULL,
          |    filterRules TEXT NOT NULL,
          |    sortOrder INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE songs (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    filePath TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    artist TEXT NOT NULL,
          |    album TEXT NOT NULL,
          |    duration INTEGER NOT NULL,
          |    bpm INTEGER NOT NULL,
          |    energyLevel INTEGER NOT NULL,
          |    beatClarity INTEGER NOT NULL,
          |    mood INTEGER NOT NULL,
          |    userVocalVolume INTEGER NOT NULL,
          |    userAccompanimentVolume INTEGER NOT NULL,
          |    customTags TEXT NOT NULL,
          |    sampleRate INTEGER NOT NULL,
          |    bitDepth INTEGER NOT NULL,
          |    lastPlayed INTEGER NOT NULL,
          |    genre TEXT NOT NULL,
          |    vocalGender INTEGER NOT NULL,
          |    musicalKey INTEGER NOT NULL,
          |    analysisStatus INTEGER NOT NULL,
          |    mediaKind INTEGER NOT NULL DEFAULT 0,
          |    removed INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE songAutoTags (
          |    songId TEXT NOT NULL PRIMARY KEY,
          |    tagsJson TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE songStructureCache (
          |    songId TEXT NOT NULL PRIMARY KEY,
          |    cacheVersion INTEGER NOT NULL,
          |    structureBlob BLOB NOT NULL,
          |    createdAt INTEGER NOT NULL,
          |    FOREIGN KEY(songId) REFERENCES songs(id) ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX idx_cut_records_source ON cutRecords(sourceFile)", 0)
      driver.execute(null, "CREATE UNIQUE INDEX idx_lyric_cache_song_id ON lyricCache(songId)", 0)
      driver.execute(null, "CREATE INDEX idx_scene_exclusions_scene_id ON sceneExclusions(sceneId)",
          0)
      driver.execute(null, "CREATE INDEX idx_scene_exclusions_song_id ON sceneExclusions(songId)",
          0)
      driver.execute(null, "CREATE INDEX idx_songs_bpm ON songs(bpm)", 0)
      driver.execute(null, "CREATE INDEX idx_songs_energy ON songs(energyLevel)", 0)
      driver.execute(null, "CREATE INDEX idx_songs_last_played ON songs(lastPlayed DESC)", 0)
      driver.execute(null, """
          |CREATE UNIQUE INDEX idx_song_structure_cache_songId ON songStructureCache(songId)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // The range uses oldVersion, because lastVersion has not changed yet when the filter runs.
      // For example, going from 1 to 4 with a callback at afterVersion 2: migrateInternal(1, 3)
      // adds songAutoTags and removed, the callback runs on the version-3 layout, lastVersion
      // becomes 3, and the final block then adds mediaKind.
      callbacks.filter { it.afterVersion in (lastVersion)..(newVersion - 1) }.sortedBy {
          it.afterVersion }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Runs the steps after the last callback, or every step when no callback falls in range.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }

    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // A step runs only when the start version is at or below its source version and the target
      // is above it. So 2→4 adds removed and mediaKind but skips songAutoTags, which a version-2
      // database already has.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null,
            """
            |CREATE TABLE songAutoTags (
            |    songId TEXT NOT NULL PRIMARY KEY,
            |    tagsJson TEXT NOT NULL
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion <= 2 && newVersion > 2) {
        // The DEFAULT 0 is required because SQLite rejects adding a NOT NULL column without a
        // default; existing rows get 0 for the new column.
        driver.execute(null, "ALTER TABLE songs ADD COLUMN removed INTEGER NOT NULL DEFAULT 0", 0)
      }
      if (oldVersion <= 3 && newVersion > 3) {
        // Uses the same DEFAULT 0 that create declares for mediaKind, so upgraded and new
        // databases agree on that column.
        driver.execute(null, "ALTER TABLE songs ADD COLUMN mediaKind INTEGER NOT NULL DEFAULT 0", 0)
      }
      return QueryResult.Unit
    }
  }
}
