/*
 * Exposes typed Kotlin calls over a SQLite songs table. Each read returns a lazy Query that runs
 * its SELECT only when executed and turns every cursor row into a value, either through a
 * caller-supplied 22-argument mapper or a ready-made Songs. Reads with arguments go through
 * private inner Query subclasses that bind those arguments on every run and listen on the songs
 * table. Every write runs through the driver and then notifies listeners of the tables it touches,
 * so live queries re-run. A row is hidden by its removed flag rather than deleted: only
 * getAllSongs and searchSongsLike filter on removed = 0, while the other reads return such rows
 * too.
 */
package com.zenvibex.core.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extending TransacterImpl gives callers transaction blocks and gives the writes notifyQueries;
 * inside a transaction, SQLDelight holds notifications back until the outermost transaction
 * commits.
 */
public class SongQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper gets the columns by position, in SELECT order, read from cursor indices 0 to 21, so
   * the column list, the indices and the parameter order must change together. Each !! throws
   * NullPointerException if a column holds NULL. Rows come newest lastPlayed first: a row with 300
   * precedes one with 100, and rows with equal values have no fixed order. Only rows whose removed
   * is exactly 0 appear.
   */
  public fun <T : Any> getAllSongs(mapper: (
    id: String,
    filePath: String,
    title: String,
    artist: String,
    album: String,
    duration: Long,
    bpm: Long,
    energyLevel: Long,
    beatClarity: Long,
    mood: Long,
    userVocalVolume: Long,
    userAccompanimentVolume: Long,
    customTags: String,
    sampleRate: Long,
    bitDepth: Long,
    lastPlayed: Long,
    genre: String,
    vocalGender: Long,
    musicalKey: Long,
    analysisStatus: Long,
    mediaKind: Long,
    removed: Long,
  ) -> T): Query<T> = Query(-1_747_836_814, arrayOf("songs"), driver, "Song.sq", "getAllSongs",
      """
      |SELECT songs.id, songs.filePath, songs.title, songs.artist, songs.album, songs.duration, songs.bpm, songs.energyLevel, songs.beatClarity, songs.mood, songs.userVocalVolume, songs.userAccompanimentVolume, songs.customTags, songs.sampleRate, songs.bitDepth, songs.lastPlayed, songs.genre, songs.vocalGender, songs.musicalKey, songs.analysisStatus, songs.mediaKind, songs.removed FROM songs
      |WHERE removed = 0
      |ORDER BY lastPlayed DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * Hands the 22 columns straight to the Songs constructor in the same order, so the result
   * mirrors a full table row.
   */
  public fun getAllSongs(): Query<Songs> = getAllSongs { id, filePath, title, artist, album, duration, bpm, energyLevel, beatClarity, mood, userVocalVolume, userAccompanimentVolume, customTags, sampleRate, bitDepth, lastPlayed, genre, vocalGender, musicalKey, analysisStatus, mediaKind, removed ->
    Songs(
      id,
      filePath,
      title,
      artist,
      album,
      duration,
      bpm,
      energyLevel,
      beatClarity,
      mood,
      userVocalVolume,
      userAccompanimentVolume,
      customTags,
      sampleRate,
      bitDepth,
      lastPlayed,
      genre,
      vocalGender,
      musicalKey,
      analysisStatus,
      mediaKind,
      removed
    )
  }

  /**
   * Same columns, order and null rule as getAllSongs, but with no WHERE clause, so rows with any
   * removed value are included.
   */
  public fun <T : Any> getAllSongsIncludingRemoved(mapper: (
    id: String,
    filePath: String,
    title: String,
    artist: String,
    album: String,
    duration: Long,
    bpm: Long,
    energyLevel: Long,
    beatClarity: Long,
    mood: Long,
    userVocalVolume: Long,
    userAccompanimentVolume: Long,
    customTags: String,
    sampleRate: Long,
    bitDepth: Long,
    lastPlayed: Long,
    genre: String,
    vocalGender: Long,
    musicalKey: Long,
    analysisStatus: Long,
    mediaKind: Long,
    removed: Long,
  ) -> T): Query<T> = Query(-954_868_275, arrayOf("songs"), driver, "Song.sq",
      "getAllSongsIncludingRemoved",
      """
      |SELECT songs.id, songs.filePath, songs.title, songs.artist, songs.album, songs.duration, songs.bpm, songs.energyLevel, songs.beatClarity, songs.mood, songs.userVocalVolume, songs.userAccompanimentVolume, songs.customTags, songs.sampleRate, songs.bitDepth, songs.lastPlayed, songs.genre, songs.vocalGender, songs.musicalKey, songs.analysisStatus, songs.mediaKind, songs.removed FROM songs
      |ORDER BY lastPlayed DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * Builds Songs from every row, removed or not, newest lastPlayed first.
   */
  public fun getAllSongsIncludingRemoved(): Query<Songs> = getAllSongsIncludingRemoved { id,
      filePath, title, artist, album, duration, bpm, energyLevel, beatClarity, mood,
      userVocalVolume, userAccompanimentVolume, customTags, sampleRate, bitDepth, lastPlayed, genre,
      vocalGender, musicalKey, analysisStatus, mediaKind, removed ->
    Songs(
      id,
      filePath,
      title,
      artist,
      album,
      duration,
      bpm,
      energyLevel,
      beatClarity,
      mood,
      userVocalVolume,
      userAccompanimentVolume,
      customTags,
      sampleRate,
      bitDepth,
      lastPlayed,
      genre,
      vocalGender,
      musicalKey,
      analysisStatus,
      mediaKind,
      removed
    )
  }

  /**
   * Matches removed = 1 exactly, so a row whose removed is any other nonzero value, say 2, shows
   * up neither here nor in getAllSongs. The result is unordered.
   */
  public fun getRemovedSongPaths(): Query<String> = Query(-966_971_666, arrayOf("songs"), driver,
      "Song.sq", "getRemovedSongPaths",
      """
      |SELECT filePath FROM songs
      |WHERE removed = 1
      """.trimMargin()) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Delegates to GetSongByIdQuery, which binds songId each time it runs. Removed rows are not
   * filtered out, so a soft-removed song is still found. An id with no row gives an empty result,
   * and executeAsOneOrNull then returns null.
   */
  public fun <T : Any> getSongById(songId: String, mapper: (
    id: String,
    filePath: String,
    title: String,
    artist: String,
    album: String,
    duration: Long,
    bpm: Long,
    energyLevel: Long,
    beatClarity: Long,
    mood: Long,
    userVocalVolume: Long,
    userAccompanimentVolume: Long,
    customTags: String,
    sampleRate: Long,
    bitDepth: Long,
    lastPlayed: Long,
    genre: String,
    vocalGender: Long,
    musicalKey: Long,
    analysisStatus: Long,
    mediaKind: Long,
    removed: Long,
  ) -> T): Query<T> = GetSongByIdQuery(songId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * Convenience form of the id lookup that yields Songs.
   */
  public fun getSongById(songId: String): Query<Songs> = getSongById(songId) { id, filePath, title, artist,
      album, duration, bpm, energyLevel, beatClarity, mood, userVocalVolume, userAccompanimentVolume,
      customTags, sampleRate, bitDepth, lastPlayed, genre, vocalGender, musicalKey, analysisStatus,
      mediaKind, removed ->
    Songs(
      id,
      filePath,
      title,
      artist,
      album,
      duration,
      bpm,
      energyLevel,
      beatClarity,
      mood,
      userVocalVolume,
      userAccompanimentVolume,
      customTags,
      sampleRate,
      bitDepth,
      lastPlayed,
      genre,
      vocalGender,
      musicalKey,
      analysisStatus,
      mediaKind,
      removed
    )
  }

  /**
   * Matches filePath exactly through GetSongByPathQuery, ignoring the removed flag. LIMIT 1 means
   * that if several rows share a path only one comes back, and with no ORDER BY which one is not
   * fixed.
   */
  public fun <T : Any> getSongByPath(filePath: String, mapper: (
    id: String,
    filePath: String,
    title: String,
    artist: String,
    album: String,
    duration: Long,
    bpm: Long,
    energyLevel: Long,
    beatClarity: Long,
    mood: Long,
    userVocalVolume: Long,
    userAccompanimentVolume: Long,
    customTags: String,
    sampleRate: Long,
    bitDepth: Long,
    lastPlayed: Long,
    genre: String,
    vocalGender: Long,
    musicalKey: Long,
    analysisStatus: Long,
    mediaKind: Long,
    removed: Long,
  ) -> T): Query<T> = GetSongByPathQuery(filePath) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * The lambda names its second parameter filePath_ so it does not shadow the function argument
   * filePath. Songs therefore gets the stored column value, which here equals the argument anyway
   * because of the WHERE clause.
   */
  public fun getSongByPath(filePath: String): Query<Songs> = getSongByPath(filePath) { id, filePath_,
      title, artist, album, duration, bpm, energyLevel, beatClarity, mood, userVocalVolume,
      userAccompanimentVolume, customTags, sampleRate, bitDepth, lastPlayed, genre, vocalGender,
      musicalKey, analysisStatus, mediaKind, removed ->
    Songs(
      id,
      filePath_,
      title,
      artist,
      album,
      duration,
      bpm,
      energyLevel,
      beatClarity,
      mood,
      userVocalVolume,
      userAccompanimentVolume,
      customTags,
      sampleRate,
      bitDepth,
      lastPlayed,
      genre,
      vocalGender,
      musicalKey,
      analysisStatus,
      mediaKind,
      removed
    )
  }

  /**
   * Selects rows whose bpm is exactly -1, whatever their removed or analysisStatus values, in no
   * set order. A later updateAnalysis or updatePreprocessingAnalysis call that writes, say, bpm
   * 120 for a song drops that song from this set.
   */
  public fun <T : Any> getUnanalyzedSongs(mapper: (
    id: String,
    filePath: String,
    title: String,
    artist: String,
    album: String,
    duration: Long,
    bpm: Long,
    energyLevel: Long,
    beatClarity: Long,
    mood: Long,
    userVocalVolume: Long,
    userAccompanimentVolume: Long,
    customTags: String,
    sampleRate: Long,
    bitDepth: Long,
    lastPlayed: Long,
    genre: String,
    vocalGender: Long,
    musicalKey: Long,
    analysisStatus: Long,
    mediaKind: Long,
    removed: Long,
  ) -> T): Query<T> = Query(-571_604_712, arrayOf("songs"), driver, "Song.sq", "getUnanalyzedSongs",
      """
      |SELECT songs.id, songs.filePath, songs.title, songs.artist, songs.album, songs.duration, songs.bpm, songs.energyLevel, songs.beatClarity, songs.mood, songs.userVocalVolume, songs.userAccompanimentVolume, songs.customTags, songs.sampleRate, songs.bitDepth, songs.lastPlayed, songs.genre, songs.vocalGender, songs.musicalKey, songs.analysisStatus, songs.mediaKind, songs.removed FROM songs
      |WHERE bpm = -1
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * Songs form of the bpm = -1 lookup.
   */
  public fun getUnanalyzedSongs(): Query<Songs> = getUnanalyzedSongs { id, filePath, title, artist,
      album, duration, bpm, energyLevel, beatClarity, mood, userVocalVolume, userAccompanimentVolume,
      customTags, sampleRate, bitDepth, lastPlayed, genre, vocalGender, musicalKey, analysisStatus,
      mediaKind, removed ->
    Songs(
      id,
      filePath,
      title,
      artist,
      album,
      duration,
      bpm,
      energyLevel,
      beatClarity,
      mood,
      userVocalVolume,
      userAccompanimentVolume,
      customTags,
      sampleRate,
      bitDepth,
      lastPlayed,
      genre,
      vocalGender,
      musicalKey,
      analysisStatus,
      mediaKind,
      removed
    )
  }

  /**
   * Counts every row, including those marked removed, so it can exceed the size of getAllSongs.
   */
  public fun getSongCount(): Query<Long> = Query(-1_872_280_571, arrayOf("songs"), driver, "Song.sq",
      "getSongCount", "SELECT COUNT(*) FROM songs") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * SUM over an empty table yields NULL, which would make the !! throw; COALESCE turns that into
   * 0. Removed rows' durations are included.
   */
  public fun getTotalDuration(): Query<Long> = Query(-944_537_981, arrayOf("songs"), driver, "Song.sq",
      "getTotalDuration", "SELECT COALESCE(SUM(duration), 0) FROM songs") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The single query string fills all three placeholders, so a row matches when its title, artist
   * or album contains it. Only rows with removed = 0 match, newest lastPlayed first. SQLite's
   * default LIKE ignores ASCII case. A % or _ inside query keeps its LIKE wildcard meaning. An
   * empty query becomes '%%' and matches every non-removed row.
   */
  public fun <T : Any> searchSongsLike(query: String, mapper: (
    id: String,
    filePath: String,
    title: String,
    artist: String,
    album: String,
    duration: Long,
    bpm: Long,
    energyLevel: Long,
    beatClarity: Long,
    mood: Long,
    userVocalVolume: Long,
    userAccompanimentVolume: Long,
    customTags: String,
    sampleRate: Long,
    bitDepth: Long,
    lastPlayed: Long,
    genre: String,
    vocalGender: Long,
    musicalKey: Long,
    analysisStatus: Long,
    mediaKind: Long,
    removed: Long,
  ) -> T): Query<T> = SearchSongsLikeQuery(query) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getString(12)!!,
      cursor.getLong(13)!!,
      cursor.getLong(14)!!,
      cursor.getLong(15)!!,
      cursor.getString(16)!!,
      cursor.getLong(17)!!,
      cursor.getLong(18)!!,
      cursor.getLong(19)!!,
      cursor.getLong(20)!!,
      cursor.getLong(21)!!
    )
  }

  /**
   * Songs form of the text search.
   */
  public fun searchSongsLike(query: String): Query<Songs> = searchSongsLike(query) { id, filePath,
      title, artist, album, duration, bpm, energyLevel, beatClarity, mood, userVocalVolume,
      userAccompanimentVolume, customTags, sampleRate, bitDepth, lastPlayed, genre, vocalGender,
      musicalKey, analysisStatus, mediaKind, removed ->
    Songs(
      id,
      filePath,
      title,
      artist,
      album,
      duration,
      bpm,
      energyLevel,
      beatClarity,
      mood,
      userVocalVolume,
      userAccompanimentVolume,
      customTags,
      sampleRate,
      bitDepth,
      lastPlayed,
      genre,
      vocalGender,
      musicalKey,
      analysisStatus,
      mediaKind,
      removed
    )
  }

  /**
   * The removed column is absent from the column list, so the row takes the table's default for
   * it. INSERT OR REPLACE makes SQLite delete any row that conflicts on a unique key before
   * inserting, so re-inserting an existing id also resets removed to that default and overwrites
   * every other listed column.
   */
  public fun insertSong(
    id: String,
    filePath: String,
    title: String,
    artist: String,
    album: String,
    duration: Long,
    bpm: Long,
    energyLevel: Long,
    beatClarity: Long,
    mood: Long,
    userVocalVolume: Long,
    userAccompanimentVolume: Long,
    customTags: String,
    sampleRate: Long,
    bitDepth: Long,
    lastPlayed: Long,
    genre: String,
    vocalGender: Long,
    musicalKey: Long,
    analysisStatus: Long,
    mediaKind: Long,
  ) {
    // The trailing 21 is the parameter count; it must equal the number of ? placeholders and of
    // bind calls below.
    driver.execute(-1_985_862_289,
        """
        |INSERT OR REPLACE INTO songs(
        |    id, filePath, title, artist, album, duration,
        |    bpm, energyLevel, beatClarity, mood,
        |    userVocalVolume, userAccompanimentVolume, customTags,
        |    sampleRate, bitDepth, lastPlayed,
        |    genre, vocalGender, musicalKey, analysisStatus,
        |    mediaKind
        |)
        |VALUES(
        |    ?, ?, ?, ?, ?, ?,
        |    ?, ?, ?, ?,
        |    ?, ?, ?,
        |    ?, ?, ?,
        |    ?, ?, ?, ?,
        |    ?
        |)
        """.trimMargin(), 21) {
          // Bind indices are zero-based and follow the placeholder order in the column list, so
          // index 0 is id and index 20 is mediaKind.
          bindString(0, id)
          bindString(1, filePath)
          bindString(2, title)
          bindString(3, artist)
          bindString(4, album)
          bindLong(5, duration)
          bindLong(6, bpm)
          bindLong(7, energyLevel)
          bindLong(8, beatClarity)
          bindLong(9, mood)
          bindLong(10, userVocalVolume)
          bindLong(11, userAccompanimentVolume)
          bindString(12, customTags)
          bindLong(13, sampleRate)
          bindLong(14, bitDepth)
          bindLong(15, lastPlayed)
          bindString(16, genre)
          bindLong(17, vocalGender)
          bindLong(18, musicalKey)
          bindLong(19, analysisStatus)
          bindLong(20, mediaKind)
        }
    // Notifies after the statement has run, so every Query listening on songs re-executes and sees
    // the new row.
    notifyQueries(-1_985_862_289) { emit ->
      emit("songs")
    }
  }

  /**
   * Writes only the four analysis columns. An id with no row changes nothing and raises no error,
   * yet listeners are still notified.
   */
  public fun updateAnalysis(
    bpm: Long,
    energy: Long,
    clarity: Long,
    mood: Long,
    songId: String,
  ) {
    // Placeholders are filled in SET order, then the id, which matches the parameter order of the
    // method: songId comes last.
    driver.execute(1_152_977_990,
        """
        |UPDATE songs
        |SET bpm = ?,
        |    energyLevel = ?,
        |    beatClarity = ?,
        |    mood = ?
        |WHERE id = ?
        """.trimMargin(), 5) {
          // energy, clarity and mood go into energyLevel, beatClarity and mood by position, not by
          // name.
          bindLong(0, bpm)
          bindLong(1, energy)
          bindLong(2, clarity)
          bindLong(3, mood)
          bindString(4, songId)
        }
    // Any bpm written other than -1 takes the row out of getUnanalyzedSongs once listeners re-run.
    notifyQueries(1_152_977_990) { emit ->
      emit("songs")
    }
  }

  /**
   * Writes the four analysis columns plus genre, vocalGender, musicalKey and analysisStatus in one
   * statement, so a reader never sees some of them updated without the others.
   */
  public fun updatePreprocessingAnalysis(
    bpm: Long,
    energy: Long,
    clarity: Long,
    mood: Long,
    genre: String,
    vocalGender: Long,
    musicalKey: Long,
    analysisStatus: Long,
    songId: String,
  ) {
    // Nine placeholders: eight SET values in order, then the WHERE id.
    driver.execute(-1_651_198_520,
        """
        |UPDATE songs
        |SET bpm = ?,
        |    energyLevel = ?,
        |    beatClarity = ?,
        |    mood = ?,
        |    genre = ?,
        |    vocalGender = ?,
        |    musicalKey = ?,
        |    analysisStatus = ?
        |WHERE id = ?
        """.trimMargin(), 9) {
          bindLong(0, bpm)
          bindLong(1, energy)
          bindLong(2, clarity)
          bindLong(3, mood)
          // genre is the only text value among the SET columns, so it is bound with bindString.
          bindString(4, genre)
          bindLong(5, vocalGender)
          bindLong(6, musicalKey)
          bindLong(7, analysisStatus)
          bindString(8, songId)
        }
    // Notification follows the write, so the songs listeners re-query data that already holds the
    // new values.
    notifyQueries(-1_651_198_520) { emit ->
      emit("songs")
    }
  }

  /**
   * Updates both per-song volume columns together. Range checks, if any, are left to callers; the
   * values are stored as given.
   */
  public fun updateVolumeSettings(
    vocalVolume: Long,
    accompanimentVolume: Long,
    songId: String,
  ) {
    // Parameter order is vocal, then accompaniment, then id.
    driver.execute(-914_690_233,
        """
        |UPDATE songs
        |SET userVocalVolume = ?,
        |    userAccompanimentVolume = ?
        |WHERE id = ?
        """.trimMargin(), 3) {
          bindLong(0, vocalVolume)
          bindLong(1, accompanimentVolume)
          bindString(2, songId)
        }
    // Notifies songs listeners, so observers of a song's row pick up the new volumes.
    notifyQueries(-914_690_233) { emit ->
      emit("songs")
    }
  }

  /**
   * tagsJson is stored verbatim as text, with nothing parsed or validated here.
   */
  public fun updateCustomTags(tagsJson: String, songId: String) {
    driver.execute(-726_582_764,
        """
        |UPDATE songs
        |SET customTags = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindString(0, tagsJson)
          bindString(1, songId)
        }
    // Notifies songs listeners after the tags are written.
    notifyQueries(-726_582_764) { emit ->
      emit("songs")
    }
  }

  /**
   * lastPlayed sets the ordering of getAllSongs, getAllSongsIncludingRemoved and searchSongsLike:
   * writing a larger timestamp than any other row moves the song to the front of those lists.
   */
  public fun updateLastPlayed(timestamp: Long, songId: String) {
    driver.execute(-1_593_870_349,
        """
        |UPDATE songs
        |SET lastPlayed = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, timestamp)
          bindString(1, songId)
        }
    // Notifies songs listeners, so ordered lists re-run and show the new position.
    notifyQueries(-1_593_870_349) { emit ->
      emit("songs")
    }
  }

  /**
   * Soft removal: writing 1 moves the song into getRemovedSongPaths and out of getAllSongs and
   * search, and writing 0 moves it back. The row and its data stay in place.
   */
  public fun setSongRemoved(removed: Long, songId: String) {
    driver.execute(-1_308_059_318,
        """
        |UPDATE songs
        |SET removed = ?
        |WHERE id = ?
        """.trimMargin(), 2) {
          bindLong(0, removed)
          bindString(1, songId)
        }
    // Notifies songs listeners, so filtered lists drop or restore the song.
    notifyQueries(-1_308_059_318) { emit ->
      emit("songs")
    }
  }

  /**
   * Hard delete of one row by id. An unknown id deletes nothing and still notifies.
   */
  public fun deleteSongById(songId: String) {
    driver.execute(789_075_667,
        """
        |DELETE FROM songs
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, songId)
        }
    // Besides songs, listeners on lyricCache, sceneExclusions and songStructureCache are notified,
    // so live queries on those tables re-run after the delete.
    notifyQueries(789_075_667) { emit ->
      emit("lyricCache")
      emit("sceneExclusions")
      emit("songStructureCache")
      emit("songs")
    }
  }

  public fun deleteAll() {
    // No WHERE clause and 0 parameters, so every row goes, removed or not, and no binder is
    // needed.
    driver.execute(1_208_604_117, """DELETE FROM songs""", 0)
    // Notifies the same four tables as the single-row delete.
    notifyQueries(1_208_604_117) { emit ->
      emit("lyricCache")
      emit("sceneExclusions")
      emit("songStructureCache")
      emit("songs")
    }
  }

  /**
   * A subclass is used because the query takes an argument: it keeps songId and binds it on every
   * execute. It listens only on songs, so any write that emits songs, including writes to other
   * songs, makes it re-run.
   */
  private inner class GetSongByIdQuery<out T : Any>(
    public val songId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener with the driver under songs, the same name the writes above emit.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("songs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("songs", listener = listener)
    }

    /**
     * Runs the SELECT anew on each execution, binding songId at index 0; the single placeholder
     * matches the count of 1.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2_000_080_356,
        """
        |SELECT songs.id, songs.filePath, songs.title, songs.artist, songs.album, songs.duration, songs.bpm, songs.energyLevel, songs.beatClarity, songs.mood, songs.userVocalVolume, songs.userAccompanimentVolume, songs.customTags, songs.sampleRate, songs.bitDepth, songs.lastPlayed, songs.genre, songs.vocalGender, songs.musicalKey, songs.analysisStatus, songs.mediaKind, songs.removed FROM songs
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, songId)
    }

    /**
     * Label that identifies this query in logs and errors.
     */
    override fun toString(): String = "Song.sq:getSongById"
  }

  /**
   * Holds filePath and binds it on each run; listens on songs like the id query.
   */
  private inner class GetSongByPathQuery<out T : Any>(
    public val filePath: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("songs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("songs", listener = listener)
    }

    /**
     * Exact-match path lookup, capped at one row by LIMIT 1, with one placeholder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(2_068_335_846,
        """
        |SELECT songs.id, songs.filePath, songs.title, songs.artist, songs.album, songs.duration, songs.bpm, songs.energyLevel, songs.beatClarity, songs.mood, songs.userVocalVolume, songs.userAccompanimentVolume, songs.customTags, songs.sampleRate, songs.bitDepth, songs.lastPlayed, songs.genre, songs.vocalGender, songs.musicalKey, songs.analysisStatus, songs.mediaKind, songs.removed FROM songs
        |WHERE filePath = ?
        |LIMIT 1
        """.trimMargin(), mapper, 1) {
      bindString(0, filePath)
    }

    /**
     * Label that identifies this query in logs and errors.
     */
    override fun toString(): String = "Song.sq:getSongByPath"
  }

  /**
   * Keeps the search text and binds it on every run; listens on songs, so edits to title, artist,
   * album, removed or lastPlayed re-run the search.
   */
  private inner class SearchSongsLikeQuery<out T : Any>(
    public val query: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("songs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("songs", listener = listener)
    }

    /**
     * The three placeholders are wrapped as '%' || ? || '%' in SQL, so the bound text needs no
     * wildcards of its own.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(378_328_204,
        """
        |SELECT songs.id, songs.filePath, songs.title, songs.artist, songs.album, songs.duration, songs.bpm, songs.energyLevel, songs.beatClarity, songs.mood, songs.userVocalVolume, songs.userAccompanimentVolume, songs.customTags, songs.sampleRate, songs.bitDepth, songs.lastPlayed, songs.genre, songs.vocalGender, songs.musicalKey, songs.analysisStatus, songs.mediaKind, songs.removed FROM songs
        |WHERE removed = 0
        |  AND (title LIKE '%' || ? || '%'
        |   OR artist LIKE '%' || ? || '%'
        |   OR album LIKE '%' || ? || '%')
        |ORDER BY lastPlayed DESC
        """.trimMargin(), mapper, 3) {
      // The same text is bound at indices 0, 1 and 2, for title, artist and album in that order.
      bindString(0, query)
      bindString(1, query)
      bindString(2, query)
    }

    /**
     * Label that identifies this query in logs and errors.
     */
    override fun toString(): String = "Song.sq:searchSongsLike"
  }
}
