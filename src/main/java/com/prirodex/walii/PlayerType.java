package com.prirodex.walii;

/**
 * How the player gets its audio. The screens only ever stream.
 */
public enum PlayerType {
    STREAM
}
