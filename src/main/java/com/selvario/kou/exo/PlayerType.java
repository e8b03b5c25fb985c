package com.selvario.kou.exo;

/**
 * How the audio screens play their tracks: streamed by AudioService.
 */
public enum PlayerType {
    STREAM
}
