/*
 * Reads and writes the songAutoTags table through an SQLDelight driver, mapping each row's two
 * text columns into SongAutoTags or a caller-supplied type. Reads return observable Query objects,
 * while the two writes run a statement and then notify listeners on songAutoTags, so live
 * getAutoTags or getAllAutoTags queries re-run after a change.
 */
package com.zenvibex.core.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class SongAutoTagsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Both columns are read with a non-null assertion, so a NULL in either one throws when the row
   * is mapped.
   */
  public fun <T : Any> getAutoTags(songId: String, mapper: (songId: String, tagsJson: String) -> T): Query<T> = GetAutoTagsQuery(songId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getAutoTags(songId: String): Query<SongAutoTags> = getAutoTags(songId) { songId_, tagsJson ->
    SongAutoTags(
      songId_,
      tagsJson
    )
  }

  public fun <T : Any> getAllAutoTags(mapper: (songId: String, tagsJson: String) -> T): Query<T> =
      Query(928843004, arrayOf("songAutoTags"), driver, "SongAutoTags.sq", "getAllAutoTags", "SELECT songAutoTags.songId, songAutoTags.tagsJson FROM songAutoTags") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun getAllAutoTags(): Query<SongAutoTags> = getAllAutoTags { songId, tagsJson ->
    SongAutoTags(
      songId,
      tagsJson
    )
  }

  /**
   * songId and tagsJson bind to parameters 0 and 1, matching the column list order.
   */
  public fun replaceAutoTags(songId: String, tagsJson: String) {
    driver.execute(601530195, """
        |INSERT OR REPLACE INTO songAutoTags(songId, tagsJson)
        |VALUES(?, ?)
        """.trimMargin(), 2) {
          bindString(0, songId)
          bindString(1, tagsJson)
        }
    // Notifying after execute makes listeners re-query only once the row is written.
    notifyQueries(601530195) { emit ->
      emit("songAutoTags")
    }
  }

  /**
   * A songId with no matching row deletes nothing but still notifies listeners.
   */
  public fun deleteAutoTags(songId: String) {
    driver.execute(-657711044, """
        |DELETE FROM songAutoTags
        |WHERE songId = ?
        """.trimMargin(), 1) {
          bindString(0, songId)
        }
    notifyQueries(-657711044) { emit ->
      emit("songAutoTags")
    }
  }

  /**
   * This subclass keeps songId so each execution binds it to the WHERE parameter.
   */
  private inner class GetAutoTagsQuery<out T : Any>(
    public val songId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("songAutoTags", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("songAutoTags", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1001282933, """
    |SELECT songAutoTags.songId, songAutoTags.tagsJson FROM songAutoTags
    |WHERE songId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, songId)
    }

    override fun toString(): String = "SongAutoTags.sq:getAutoTags"
  }
}
