package com.SoldeDex.andapps18;

/**
 * How a track that is not cached is played: STREAM plays it from its address, DOWNLOAD_AND_PLAY
 * downloads it first and plays it when the download is done. The preference DEFAULT_PLAY_MODE
 * stores the constant's name.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD_AND_PLAY
}
