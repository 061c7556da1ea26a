/*
 * Holds one cutRecords row, with fields in the selected column order.
 */
package com.zenvibex.core.data.local

data class CutRecords(
  val id: String,
  val sourceFile: String,
  val startTime: Long,
  val endTime: Long,
  val exportName: String,
  val exported: Long,
  val createdAt: Long,
)
