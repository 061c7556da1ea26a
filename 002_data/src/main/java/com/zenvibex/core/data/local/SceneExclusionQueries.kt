/*
 * Reads and writes (sceneId, songId) rows in the sceneExclusions table. Each write runs one SQL
 * statement through the driver and then calls notifyQueries with the same identifier. It emits the
 * table name so that any observed Query from getExcludedSongIds re-runs. That query adds its
 * listener on sceneExclusions only while it is observed, and it binds the scene id on every
 * execution, so each run reads the current rows.
 */
package com.zenvibex.core.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SceneExclusionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps column 0 of each row to a String, and a NULL songId throws at the !! assertion. A scene
   * id with no rows gives an empty result.
   */
  public fun getExcludedSongIds(sceneId: String): Query<String> = GetExcludedSongIdsQuery(sceneId)
    { cursor ->
    cursor.getString(0)!!
  }

  public fun excludeSong(sceneId: String, songId: String) {
    // OR REPLACE replaces a row that hits a uniqueness conflict instead of raising, so excluding
    // the same pair again does not fail.
    driver.execute(-2045917055,
        """
        |INSERT OR REPLACE INTO sceneExclusions(sceneId, songId)
        |VALUES(?, ?)
        """.trimMargin(), 2) {
          bindString(0, sceneId)
          bindString(1, songId)
        }
    notifyQueries(-2045917055) { emit ->
      emit("sceneExclusions")
    }
  }

  public fun removeExclusion(sceneId: String, songId: String) {
    driver.execute(2094509852,
        """
        |DELETE FROM sceneExclusions
        |WHERE sceneId = ? AND songId = ?
        """.trimMargin(), 2) {
          bindString(0, sceneId)
          bindString(1, songId)
        }
    notifyQueries(2094509852) { emit ->
      emit("sceneExclusions")
    }
  }

  public fun clearExclusions(sceneId: String) {
    driver.execute(-1728493564,
        """
        |DELETE FROM sceneExclusions
        |WHERE sceneId = ?
        """.trimMargin(), 1) {
          bindString(0, sceneId)
        }
    notifyQueries(-1728493564) { emit ->
      emit("sceneExclusions")
    }
  }

  private inner class GetExcludedSongIdsQuery<out T : Any>(
    public val sceneId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("sceneExclusions", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("sceneExclusions", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-871422127,
        """
        |SELECT songId FROM sceneExclusions
        |WHERE sceneId = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, sceneId)
    }

    override fun toString(): String = "SceneExclusion.sq:getExcludedSongIds"
  }
}
