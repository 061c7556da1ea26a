/*
 * Holds the shared Chinese tag label that marks content as non-music.
 */
package com.zenvibex.core.model

const val TAG_NON_MUSIC = "非音乐"
