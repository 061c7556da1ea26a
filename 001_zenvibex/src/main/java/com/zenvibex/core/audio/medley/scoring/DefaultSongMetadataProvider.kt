package com.zenvibex.core.audio.medley.scoring

// Relies entirely on the default implementations of SongMetadataProvider.
class DefaultSongMetadataProvider : SongMetadataProvider
