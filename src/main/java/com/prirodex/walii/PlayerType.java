/*
 * Names the single playback kind, STREAM, whose ordinal 0 is the value the screens send.
 */
package com.prirodex.walii;

/**
 * How tracks are played. The screens send it as the int extra PLAYER_TYPE 0, the ordinal of STREAM.
 */
public enum PlayerType {
    STREAM
}
