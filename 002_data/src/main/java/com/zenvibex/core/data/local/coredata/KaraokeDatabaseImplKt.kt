@file:JvmName("KaraokeDatabaseImplKt")

package com.zenvibex.core.data.local.coredata

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.zenvibex.core.data.local.KaraokeDatabase
import kotlin.reflect.KClass

/**
 * Lets callers reach the schema and the implementation through KaraokeDatabase::class without
 * naming KaraokeDatabaseImpl.
 */
internal val KClass<KaraokeDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = KaraokeDatabaseImpl.Schema

internal fun KClass<KaraokeDatabase>.newInstance(driver: SqlDriver): KaraokeDatabase =
    KaraokeDatabaseImpl(driver)
