/*
 * Brings a desktop SQLite database to the current schema by running a fixed list of DDL statements
 * through a SqlDriver on every call to migrate. The base definitions run first, then each later
 * migration step in list order. No schema version is read or stored, so running it again relies on
 * IF NOT EXISTS clauses and on executeQuietly logging and skipping statements that fail.
 */
package com.zenvibex.core.data.local

import app.cash.sqldelight.db.SqlDriver

object DesktopDbMigrator {

    /**
     * Full schema for a new database: six tables with their indexes. The songs table already
     * carries mediaKind and removed with default 0, while songAutoTags is only created by
     * MIGRATIONS.
     */
    private val V1_STATEMENTS: List<String> = listOf(
        // songs 表
        """CREATE TABLE IF NOT EXISTS songs (
    id TEXT NOT NULL PRIMARY KEY,
    filePath TEXT NOT NULL,
    title TEXT NOT NULL,
    artist TEXT NOT NULL,
    album TEXT NOT NULL,
    duration INTEGER NOT NULL,
    bpm INTEGER NOT NULL,
    energyLevel INTEGER NOT NULL,
    beatClarity INTEGER NOT NULL,
    mood INTEGER NOT NULL,
    userVocalVolume INTEGER NOT NULL,
    userAccompanimentVolume INTEGER NOT NULL,
    customTags TEXT NOT NULL,
    sampleRate INTEGER NOT NULL,
    bitDepth INTEGER NOT NULL,
    lastPlayed INTEGER NOT NULL,
    genre TEXT NOT NULL,
    vocalGender INTEGER NOT NULL,
    musicalKey INTEGER NOT NULL,
    analysisStatus INTEGER NOT NULL,
    mediaKind INTEGER NOT NULL DEFAULT 0,
    removed INTEGER NOT NULL DEFAULT 0
)""",
        "CREATE INDEX IF NOT EXISTS idx_songs_bpm ON songs(bpm)",
        "CREATE INDEX IF NOT EXISTS idx_songs_energy ON songs(energyLevel)",
        "CREATE INDEX IF NOT EXISTS idx_songs_last_played ON songs(lastPlayed DESC)",
        // scenePresets 表
        """CREATE TABLE IF NOT EXISTS scenePresets (
    id TEXT NOT NULL PRIMARY KEY,
    name TEXT NOT NULL,
    icon TEXT NOT NULL,
    isSystem INTEGER NOT NULL,
    filterRules TEXT NOT NULL,
    sortOrder INTEGER NOT NULL
)""",
        // sceneExclusions 表
        """CREATE TABLE IF NOT EXISTS sceneExclusions (
    sceneId TEXT NOT NULL,
    songId TEXT NOT NULL,
    FOREIGN KEY(sceneId) REFERENCES scenePresets(id) ON DELETE CASCADE,
    FOREIGN KEY(songId) REFERENCES songs(id) ON DELETE CASCADE,
    PRIMARY KEY(sceneId, songId)
)""",
        "CREATE INDEX IF NOT EXISTS idx_scene_exclusions_scene_id ON sceneExclusions(sceneId)",
        "CREATE INDEX IF NOT EXISTS idx_scene_exclusions_song_id ON sceneExclusions(songId)",
        // cutRecords 表
        """CREATE TABLE IF NOT EXISTS cutRecords (
    id TEXT NOT NULL PRIMARY KEY,
    sourceFile TEXT NOT NULL,
    startTime INTEGER NOT NULL,
    endTime INTEGER NOT NULL,
    exportName TEXT NOT NULL,
    exported INTEGER NOT NULL,
    createdAt INTEGER NOT NULL
)""",
        "CREATE INDEX IF NOT EXISTS idx_cut_records_source ON cutRecords(sourceFile)",
        // lyricCache 表
        """CREATE TABLE IF NOT EXISTS lyricCache (
    songId TEXT NOT NULL PRIMARY KEY,
    lyricType TEXT NOT NULL,
    content TEXT NOT NULL,
    parsedJson TEXT NOT NULL,
    updatedAt INTEGER NOT NULL,
    FOREIGN KEY(songId) REFERENCES songs(id) ON DELETE CASCADE
)""",
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_lyric_cache_song_id ON lyricCache(songId)",
        // songStructureCache 表
        """CREATE TABLE IF NOT EXISTS songStructureCache (
    songId TEXT NOT NULL PRIMARY KEY,
    cacheVersion INTEGER NOT NULL,
    structureBlob BLOB NOT NULL,
    createdAt INTEGER NOT NULL,
    FOREIGN KEY(songId) REFERENCES songs(id) ON DELETE CASCADE
)""",
        "CREATE UNIQUE INDEX IF NOT EXISTS idx_song_structure_cache_songId ON songStructureCache(songId)"
    )

    /**
     * Later steps, each a list of statements. On a database just built from V1_STATEMENTS, both
     * ALTER TABLE steps fail because songs already has removed and mediaKind, and they are
     * skipped. On a songs table created before those columns existed, CREATE TABLE IF NOT EXISTS
     * leaves it unchanged and the ALTERs add the columns, with existing rows getting 0.
     */
    private val MIGRATIONS: List<List<String>> = listOf(
        // songAutoTags 表
        listOf(
            """CREATE TABLE IF NOT EXISTS songAutoTags (
    songId TEXT NOT NULL PRIMARY KEY,
    tagsJson TEXT NOT NULL
)"""
        ),
        // removed 列
        listOf("ALTER TABLE songs ADD COLUMN removed INTEGER NOT NULL DEFAULT 0"),
        // mediaKind 列
        listOf("ALTER TABLE songs ADD COLUMN mediaKind INTEGER NOT NULL DEFAULT 0")
    )

    // 每条语句都会执行，失败的语句（如列已存在）只打印后跳过
    fun migrate(driver: SqlDriver) {
        // Base statements run first so that on an empty database the songs table exists before the
        // ALTER TABLE steps target it.
        V1_STATEMENTS.forEach { executeQuietly(driver, it) }
        // flatten keeps step order and statement order within each step.
        MIGRATIONS.flatten().forEach { executeQuietly(driver, it) }
    }

    /**
     * Runs one statement with no bound parameters. Any Exception is caught, so a failure never
     * stops later statements and migrate never reports it to its caller.
     */
    private fun executeQuietly(driver: SqlDriver, sql: String) {
        try {
            driver.execute(identifier = null, sql = sql, parameters = 0)
        } catch (e: Exception) {
            // Only the first line of the message is printed; a null message prints the reason as
            // null.
            val reason = e.message?.lineSequence()?.firstOrNull()
            println("DesktopDbMigrator 跳过语句: $reason")
        }
    }
}
