/*
 * Reads and writes rows of the cutRecords table through an SqlDriver. Each read method returns a
 * Query whose mapper turns a cursor row into the caller's type, read by position 0 to 6 in the
 * SELECT's column order, with an overload that builds CutRecords. Each write (insert, mark,
 * delete) runs one statement and then notifies the listeners on "cutRecords", so active queries on
 * that table run again. The two queries that take a parameter are inner classes that keep their
 * bound value and register listeners under that same table name.
 */
package com.zenvibex.core.data.local

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

class CutRecordQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Rows come newest first by createdAt. The !! on every column means a null in any column throws
   * when that row is mapped.
   */
  public fun <T : Any> getAllRecords(mapper: (
    id: String,
    sourceFile: String,
    startTime: Long,
    endTime: Long,
    exportName: String,
    exported: Long,
    createdAt: Long,
  ) -> T): Query<T> = Query(-1678193900, arrayOf("cutRecords"), driver, "CutRecord.sq",
      "getAllRecords",
      """
      |SELECT cutRecords.id, cutRecords.sourceFile, cutRecords.startTime, cutRecords.endTime, cutRecords.exportName, cutRecords.exported, cutRecords.createdAt FROM cutRecords
      |ORDER BY createdAt DESC
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * The lambda passes the columns straight into the constructor, so the SELECT column order and
   * the CutRecords field order must stay aligned.
   */
  public fun getAllRecords(): Query<CutRecords> = getAllRecords { id, sourceFile, startTime,
      endTime, exportName, exported, createdAt ->
    CutRecords(
      id,
      sourceFile,
      startTime,
      endTime,
      exportName,
      exported,
      createdAt
    )
  }

  /**
   * Only builds a GetRecordsBySourceQuery that holds sourceFile, and no SQL runs until the Query
   * is executed.
   */
  public fun <T : Any> getRecordsBySource(sourceFile: String, mapper: (
    id: String,
    sourceFile: String,
    startTime: Long,
    endTime: Long,
    exportName: String,
    exported: Long,
    createdAt: Long,
  ) -> T): Query<T> = GetRecordsBySourceQuery(sourceFile) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * The name sourceFile_ keeps the lambda parameter apart from the outer sourceFile argument.
   */
  public fun getRecordsBySource(sourceFile: String): Query<CutRecords> = getRecordsBySource(sourceFile)
      { id, sourceFile_, startTime, endTime, exportName, exported, createdAt ->
    CutRecords(
      id,
      sourceFile_,
      startTime,
      endTime,
      exportName,
      exported,
      createdAt
    )
  }

  /**
   * The Query yields no rows when no record matches recordId.
   */
  public fun <T : Any> getRecordById(recordId: String, mapper: (
    id: String,
    sourceFile: String,
    startTime: Long,
    endTime: Long,
    exportName: String,
    exported: Long,
    createdAt: Long,
  ) -> T): Query<T> = GetRecordByIdQuery(recordId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun getRecordById(recordId: String): Query<CutRecords> = getRecordById(recordId) { id,
      sourceFile, startTime, endTime, exportName, exported, createdAt ->
    CutRecords(
      id,
      sourceFile,
      startTime,
      endTime,
      exportName,
      exported,
      createdAt
    )
  }

  public fun insertRecord(
    id: String,
    sourceFile: String,
    startTime: Long,
    endTime: Long,
    exportName: String,
    exported: Long,
    createdAt: Long,
  ) {
    // With INSERT OR REPLACE, a row that conflicts on a unique constraint is removed and the new
    // one inserted, so inserting an existing key overwrites all seven columns instead of failing.
    driver.execute(-1214282995, """
        |INSERT OR REPLACE INTO cutRecords(
        |    id, sourceFile, startTime, endTime, exportName, exported, createdAt
        |)
        |VALUES(
        |    ?, ?, ?, ?, ?, ?, ?
        |)
        """.trimMargin(), 7) {
          // Bind indices 0 to 6 follow the order of the placeholders in the VALUES list.
          bindString(0, id)
          bindString(1, sourceFile)
          bindLong(2, startTime)
          bindLong(3, endTime)
          bindString(4, exportName)
          bindLong(5, exported)
          bindLong(6, createdAt)
        }
    // Notifying after the write makes every Query listening on "cutRecords" re-run and see the new
    // row.
    notifyQueries(-1214282995) { emit ->
      emit("cutRecords")
    }
  }

  /**
   * This sets the exported flag to 1. An unknown recordId updates no rows, but the listeners are
   * still notified.
   */
  public fun markAsExported(recordId: String) {
    driver.execute(-1798790603, """
        |UPDATE cutRecords
        |SET exported = 1
        |WHERE id = ?
        """.trimMargin(), 1) {
          bindString(0, recordId)
        }
    notifyQueries(-1798790603) { emit ->
      emit("cutRecords")
    }
  }

  /**
   * Deletes every record with this sourceFile. A source with no records deletes nothing, but the
   * listeners are still notified.
   */
  public fun deleteRecordsBySource(sourceFile: String) {
    driver.execute(-974972090, """
        |DELETE FROM cutRecords
        |WHERE sourceFile = ?
        """.trimMargin(), 1) {
          bindString(0, sourceFile)
        }
    notifyQueries(-974972090) { emit ->
      emit("cutRecords")
    }
  }

  /**
   * Listeners are keyed on the whole table, so a write to any row, including rows of other
   * sources, triggers a refresh of this query.
   */
  private inner class GetRecordsBySourceQuery<out T : Any>(
    public val sourceFile: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cutRecords", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cutRecords", listener = listener)
    }

    /**
     * Cuts of one source come back ordered by startTime ascending, unlike the createdAt descending
     * order of getAllRecords.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1901053409,
        """
        |SELECT cutRecords.id, cutRecords.sourceFile, cutRecords.startTime, cutRecords.endTime, cutRecords.exportName, cutRecords.exported, cutRecords.createdAt FROM cutRecords
        |WHERE sourceFile = ?
        |ORDER BY startTime ASC
        """.trimMargin(), mapper, 1) {
      // The sourceFile stored at construction is bound on every execution, so re-runs after
      // notifications reuse the same value.
      bindString(0, sourceFile)
    }

    override fun toString(): String = "CutRecord.sq:getRecordsBySource"
  }

  /**
   * Built the same way as GetRecordsBySourceQuery, but keyed on recordId.
   */
  private inner class GetRecordByIdQuery<out T : Any>(
    public val recordId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("cutRecords", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("cutRecords", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(877470070,
        """
        |SELECT cutRecords.id, cutRecords.sourceFile, cutRecords.startTime, cutRecords.endTime, cutRecords.exportName, cutRecords.exported, cutRecords.createdAt FROM cutRecords
        |WHERE id = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, recordId)
    }

    override fun toString(): String = "CutRecord.sq:getRecordById"
  }
}
