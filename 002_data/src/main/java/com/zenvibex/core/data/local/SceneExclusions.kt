/*
 * Holds one sceneExclusions row: a scene id and a song id.
 */
package com.zenvibex.core.data.local

public data class SceneExclusions(
  public val sceneId: String,
  public val songId: String,
)
