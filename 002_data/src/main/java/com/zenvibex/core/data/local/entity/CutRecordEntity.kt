/*
 * Room row recording one cut of a source file between two times, plus its export state.
 */
package com.zenvibex.core.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows need a caller-supplied id, and createdAt is stamped when the object is built.
 */
@Entity(tableName = "cut_records")
data class CutRecordEntity(
    @PrimaryKey val id: String,
    val sourceFile: String,
    val startTime: Long,
    val endTime: Long,
    val exportName: String,
    val exported: Int = 0,  // 0=未导出, 1=已导出
    val createdAt: Long = System.currentTimeMillis()
)
