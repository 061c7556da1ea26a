package com.zenvibex.core.data.repository

import com.zenvibex.core.data.local.Songs
import com.zenvibex.core.data.local.entity.SongEntity
import com.zenvibex.core.model.Song
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Integer columns arrive as Long and are narrowed with toInt(), so a value outside Int range would
 * be truncated. Only removed == 1 marks the song removed; any other value reads as not removed.
 */
fun Songs.toDomain(): Song {
    val json = Json { ignoreUnknownKeys = true }
    // An empty album string means no album, matching toEntity, which stores a null album as "".
    return Song(
        id = id,
        filePath = filePath,
        title = title,
        artist = artist,
        album = album.ifEmpty { null },
        durationMs = duration,
        bpm = bpm.toInt(),
        energyLevel = energyLevel.toInt(),
        beatClarity = beatClarity.toInt(),
        mood = mood.toInt(),
        customTags = parseTags(json, customTags),
        userVocalVolume = userVocalVolume.toInt(),
        userAccompanimentVolume = userAccompanimentVolume.toInt(),
        sampleRate = sampleRate.toInt(),
        bitDepth = bitDepth.toInt(),
        lastPlayed = lastPlayed,
        genre = genre,
        vocalGender = vocalGender.toInt(),
        musicalKey = musicalKey.toInt(),
        analysisStatus = analysisStatus.toInt(),
        isRemoved = removed == 1L,
        mediaKind = mediaKind.toInt()
    )
}

/**
 * isRemoved is not passed here, unlike the Songs mapping.
 */
fun SongEntity.toDomain(): Song {
    val json = Json { ignoreUnknownKeys = true }
    return Song(
        id = id,
        filePath = filePath,
        title = title,
        artist = artist,
        album = album.ifEmpty { null },
        durationMs = duration,
        bpm = bpm,
        energyLevel = energyLevel,
        beatClarity = beatClarity,
        mood = mood,
        customTags = parseTags(json, customTags),
        userVocalVolume = userVocalVolume,
        userAccompanimentVolume = userAccompanimentVolume,
        sampleRate = sampleRate,
        bitDepth = bitDepth,
        lastPlayed = lastPlayed,
        genre = genre,
        vocalGender = vocalGender,
        musicalKey = musicalKey,
        analysisStatus = analysisStatus,
        mediaKind = mediaKind
    )
}

fun Song.toEntity(): SongEntity {
    val json = Json { ignoreUnknownKeys = true }
    return SongEntity(
        id = id,
        filePath = filePath,
        title = title,
        artist = artist,
        album = album ?: "",
        duration = durationMs,
        bpm = bpm,
        energyLevel = energyLevel,
        beatClarity = beatClarity,
        mood = mood,
        customTags = json.encodeToString<List<String>>(customTags),
        userVocalVolume = userVocalVolume,
        userAccompanimentVolume = userAccompanimentVolume,
        sampleRate = sampleRate,
        bitDepth = bitDepth,
        lastPlayed = lastPlayed,
        genre = genre,
        vocalGender = vocalGender,
        musicalKey = musicalKey,
        analysisStatus = analysisStatus,
        mediaKind = mediaKind
    )
}

/**
 * Tag text that fails to decode as a JSON string array yields an empty list, so one bad row does
 * not fail the whole mapping.
 */
fun parseTags(json: Json, tagsJson: String): List<String> {
    return try {
        json.decodeFromString<List<String>>(tagsJson)
    } catch (e: SerializationException) {
        emptyList()
    }
}
