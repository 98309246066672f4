/*
 * Defines the player kinds, with STREAM as the only value.
 */
package com.miritix.boyz;

public enum PlayerType {
    STREAM
}
