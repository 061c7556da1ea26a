/*
 * Reads and writes the lyricCache table through a SqlDriver: one lookup by song returned as an
 * observable Query, plus upsert, single delete and delete-all. Each write calls notifyQueries with
 * the table name lyricCache, and GetCachedLyricQuery listens on that same name, so an observed
 * lookup runs again after any write.
 */
package com.zenvibex.core.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class LyricCacheQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index in SELECT order. The !! assertions hold because every column is
   * declared NOT NULL.
   */
  public fun <T : Any> getCachedLyric(songId: String, mapper: (
      songId: String,
      lyricType: String,
      content: String,
      parsedJson: String,
      updatedAt: Long,
    ) -> T): Query<T> = GetCachedLyricQuery(songId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!
    )
  }

  public fun getCachedLyric(songId: String): Query<LyricCache> = getCachedLyric(songId) { songId_,
      lyricType, content, parsedJson, updatedAt ->
    LyricCache(
      songId_,
      lyricType,
      content,
      parsedJson,
      updatedAt
    )
  }

  public fun cacheLyric(
    songId: String,
    lyricType: String,
    content: String,
    parsedJson: String,
    updatedAt: Long,
  ) {
    // songId is the primary key, so INSERT OR REPLACE overwrites any existing row for that song
    // instead of failing.
    driver.execute(-1362807220, """
        |INSERT OR REPLACE INTO lyricCache(
        |    songId, lyricType, content, parsedJson, updatedAt
        |)
        |VALUES(
        |    ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 5) {
          bindString(0, songId)
          bindString(1, lyricType)
          bindString(2, content)
          bindString(3, parsedJson)
          bindLong(4, updatedAt)
        }
    // Uses the same identifier as the execute call and emits lyricCache so listeners on that table
    // refresh.
    notifyQueries(-1362807220) { emit ->
      emit("lyricCache")
    }
  }

  /**
   * Deleting a songId that has no row changes nothing, but listeners are still notified.
   */
  public fun deleteCachedLyric(songId: String) {
    driver.execute(-24159613, """
        |DELETE FROM lyricCache
        |WHERE songId = ?
        """.trimMargin(), 1) {
          bindString(0, songId)
        }
    notifyQueries(-24159613) { emit ->
      emit("lyricCache")
    }
  }

  public fun clearAll() {
    driver.execute(-252500957, """DELETE FROM lyricCache""", 0)
    notifyQueries(-252500957) { emit ->
      emit("lyricCache")
    }
  }

  private inner class GetCachedLyricQuery<out T : Any>(
    public val songId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("lyricCache", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("lyricCache", listener = listener)
    }

    /**
     * Filtering on the primary key yields at most one row. songId is bound again on each
     * execution.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-495833098, """
    |SELECT lyricCache.songId, lyricCache.lyricType, lyricCache.content, lyricCache.parsedJson, lyricCache.updatedAt FROM lyricCache
    |WHERE songId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, songId)
    }

    override fun toString(): String = "LyricCache.sq:getCachedLyric"
  }
}
