/*
 * Holds one song row as an immutable data class. Numeric attributes such as mood, musical key and
 * analysis status are stored as Long, and custom tags as a single String.
 */
package com.zenvibex.core.data.local

/**
 * Equality and copy cover all fields.
 */
public data class Songs(
  public val id: String,
  public val filePath: String,
  public val title: String,
  public val artist: String,
  public val album: String,
  public val duration: Long,
  public val bpm: Long,
  public val energyLevel: Long,
  public val beatClarity: Long,
  public val mood: Long,
  public val userVocalVolume: Long,
  public val userAccompanimentVolume: Long,
  public val customTags: String,
  public val sampleRate: Long,
  public val bitDepth: Long,
  public val lastPlayed: Long,
  public val genre: String,
  public val vocalGender: Long,
  public val musicalKey: Long,
  public val analysisStatus: Long,
  public val mediaKind: Long,
  public val removed: Long,
)
