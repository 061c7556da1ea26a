/*
 * Reads and writes the scenePresets table, where each row holds id, name, icon, an isSystem flag
 * stored as a Long, a filterRules string and a sortOrder. Every read comes in two forms: a generic
 * one that takes a six-argument mapper, and a shorter one whose mapper builds ScenePresets. Each
 * write runs one statement and then notifies listeners by table name, which makes observed queries
 * re-execute. getPresetById uses its own Query subclass so that the id is bound on every
 * execution.
 */
package com.zenvibex.core.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ScenePresetQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0–5 in SELECT order, and each !! means a NULL in any column
   * throws before the mapper runs. The table-name array ties this query to scenePresets
   * notifications.
   */
  public fun <T : Any> getAllPresets(mapper: (
    id: String,
    name: String,
    icon: String,
    isSystem: Long,
    filterRules: String,
    sortOrder: Long,
  ) -> T): Query<T> = Query(412101742, arrayOf("scenePresets"), driver, "ScenePreset.sq",
      "getAllPresets",
      "SELECT scenePresets.id, scenePresets.name, scenePresets.icon, scenePresets.isSystem, scenePresets.filterRules, scenePresets.sortOrder FROM scenePresets\nORDER BY sortOrder ASC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun getAllPresets(): Query<ScenePresets> = getAllPresets { id, name, icon, isSystem,
      filterRules, sortOrder ->
    ScenePresets(
      id,
      name,
      icon,
      isSystem,
      filterRules,
      sortOrder
    )
  }

  /**
   * The id has to be bound on each run, so this method delegates to GetPresetByIdQuery. An unknown
   * id yields no rows.
   */
  public fun <T : Any> getPresetById(presetId: String, mapper: (
    id: String,
    name: String,
    icon: String,
    isSystem: Long,
    filterRules: String,
    sortOrder: Long,
  ) -> T): Query<T> = GetPresetByIdQuery(presetId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun getPresetById(presetId: String): Query<ScenePresets> = getPresetById(presetId) { id,
      name, icon, isSystem, filterRules, sortOrder ->
    ScenePresets(
      id,
      name,
      icon,
      isSystem,
      filterRules,
      sortOrder
    )
  }

  /**
   * Only rows whose isSystem is exactly 1 match here. deleteCustomPreset matches only 0, so a row
   * with any other value is neither listed here nor deletable there.
   */
  public fun <T : Any> getSystemPresets(mapper: (
    id: String,
    name: String,
    icon: String,
    isSystem: Long,
    filterRules: String,
    sortOrder: Long,
  ) -> T): Query<T> = Query(-1729769846, arrayOf("scenePresets"), driver, "ScenePreset.sq",
      "getSystemPresets",
      "SELECT scenePresets.id, scenePresets.name, scenePresets.icon, scenePresets.isSystem, scenePresets.filterRules, scenePresets.sortOrder FROM scenePresets\nWHERE isSystem = 1\nORDER BY sortOrder ASC")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }

  public fun getSystemPresets(): Query<ScenePresets> = getSystemPresets { id, name, icon, isSystem,
      filterRules, sortOrder ->
    ScenePresets(
      id,
      name,
      icon,
      isSystem,
      filterRules,
      sortOrder
    )
  }

  public fun insertPreset(
    id: String,
    name: String,
    icon: String,
    isSystem: Long,
    filterRules: String,
    sortOrder: Long,
  ) {
    // OR REPLACE replaces any row that conflicts on a uniqueness constraint instead of failing, so
    // this call can overwrite an existing preset.
    driver.execute(1346997875,
        """
        |INSERT OR REPLACE INTO scenePresets(
        |    id, name, icon, isSystem, filterRules, sortOrder
        |)
        |VALUES(
        |    ?, ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 6) {
          bindString(0, id)
          bindString(1, name)
          bindString(2, icon)
          bindLong(3, isSystem)
          bindString(4, filterRules)
          bindLong(5, sortOrder)
        }
    notifyQueries(1346997875) { emit ->
      emit("scenePresets")
    }
  }

  /**
   * Parameters follow the placeholder order in the SQL, with id last for the WHERE clause. A
   * missing id updates nothing, but listeners are still notified.
   */
  public fun updatePreset(
    name: String,
    icon: String,
    isSystem: Long,
    filterRules: String,
    sortOrder: Long,
    id: String,
  ) {
    driver.execute(-347326333,
        """
        |UPDATE scenePresets
        |SET name = ?,
        |    icon = ?,
        |    isSystem = ?,
        |    filterRules = ?,
        |    sortOrder = ?
        |WHERE id = ?
        """.trimMargin(), 6) {
          bindString(0, name)
          bindString(1, icon)
          bindLong(2, isSystem)
          bindString(3, filterRules)
          bindLong(4, sortOrder)
          bindString(5, id)
        }
    notifyQueries(-347326333) { emit ->
      emit("scenePresets")
    }
  }

  public fun deleteCustomPreset(presetId: String) {
    // The isSystem = 0 guard means a system preset's id deletes nothing, and no error is raised.
    driver.execute(377345590,
        """
        |DELETE FROM scenePresets
        |WHERE id = ? AND isSystem = 0
        """.trimMargin(), 1) {
          bindString(0, presetId)
        }
    // Both tables are emitted, so observers of getExcludedSongIds re-run after a preset is
    // deleted.
    notifyQueries(377345590) { emit ->
      emit("sceneExclusions")
      emit("scenePresets")
    }
  }

  private inner class GetPresetByIdQuery<out T : Any>(
    public val presetId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * The listener attaches to scenePresets only while this query is observed, and every write in
     * this class triggers it.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("scenePresets", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("scenePresets", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(827893548,
        """
        |SELECT scenePresets.id, scenePresets.name, scenePresets.icon, scenePresets.isSystem, scenePresets.filterRules, scenePresets.sortOrder FROM scenePresets
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, presetId)
    }

    override fun toString(): String = "ScenePreset.sq:getPresetById"
  }
}
