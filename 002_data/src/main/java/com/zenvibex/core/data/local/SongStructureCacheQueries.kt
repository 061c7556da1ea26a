/*
 * Reads and writes rows of the songStructureCache table through a SqlDriver. Each row holds a song
 * id, a cache version, a byte blob and a creation time. A read returns a Query that maps cursor
 * columns by position and re-runs for listeners registered on that table. Each write runs one
 * statement and then notifies listeners on the same table, so live queries of it refresh.
 */
package com.zenvibex.core.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class SongStructureCacheQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index 0 to 3 in the SELECT's order. Each is non-null asserted, so a NULL
   * in any column throws while mapping.
   */
  public fun <T : Any> getBySongId(songId: String, mapper: (
    songId: String,
    cacheVersion: Long,
    structureBlob: ByteArray,
    createdAt: Long,
  ) -> T): Query<T> = GetBySongIdQuery(songId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!,
      cursor.getBytes(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Overload that builds SongStructureCache values from the four columns in the same order.
   */
  public fun getBySongId(songId: String): Query<SongStructureCache> = getBySongId(songId) { songId_, cacheVersion, structureBlob, createdAt ->
    SongStructureCache(
      songId_,
      cacheVersion,
      structureBlob,
      createdAt
    )
  }

  public fun upsert(
    songId: String,
    cacheVersion: Long,
    structureBlob: ByteArray,
    createdAt: Long,
  ) {
    // INSERT OR REPLACE replaces a row that conflicts on a unique or primary key instead of
    // failing.
    driver.execute(2_138_153_375, """
    |INSERT OR REPLACE INTO songStructureCache(
    |    songId, cacheVersion, structureBlob, createdAt
    |)
    |VALUES(
    |    ?, ?, ?, ?
    |)
    """.trimMargin(), 4) {
          // Bind indices are zero-based and follow the column order of the INSERT list.
          bindString(0, songId)
          bindLong(1, cacheVersion)
          bindBytes(2, structureBlob)
          bindLong(3, createdAt)
        }
    notifyQueries(2_138_153_375) { emit ->
      emit("songStructureCache")
    }
  }

  /**
   * Deletes every row whose cacheVersion differs from currentVersion. With currentVersion 3, rows
   * at versions 2 and 4 are removed and rows at 3 stay.
   */
  public fun cleanExpired(currentVersion: Long) {
    driver.execute(-14_350_068, """
    |DELETE FROM songStructureCache
    |WHERE cacheVersion != ?
    """.trimMargin(), 1) {
          bindLong(0, currentVersion)
        }
    notifyQueries(-14_350_068) { emit ->
      emit("songStructureCache")
    }
  }

  public fun deleteBySongId(songId: String) {
    driver.execute(-1_091_809_406, """
    |DELETE FROM songStructureCache
    |WHERE songId = ?
    """.trimMargin(), 1) {
          bindString(0, songId)
        }
    notifyQueries(-1_091_809_406) { emit ->
      emit("songStructureCache")
    }
  }

  public fun clearAll() {
    // The statement has no parameters, so the bind count is 0 and there is no binder block.
    driver.execute(805_615_748, """DELETE FROM songStructureCache""", 0)
    notifyQueries(805_615_748) { emit ->
      emit("songStructureCache")
    }
  }

  /**
   * Listeners attach by table name, so a write for any song notifies this query, not only writes
   * for its songId.
   */
  private inner class GetBySongIdQuery<out T : Any>(
    public val songId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("songStructureCache", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("songStructureCache", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_205_510_989, """
    |SELECT songStructureCache.songId, songStructureCache.cacheVersion, songStructureCache.structureBlob, songStructureCache.createdAt FROM songStructureCache
    |WHERE songId = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, songId)
    }

    override fun toString(): String = "SongStructureCache.sq:getBySongId"
  }
}
