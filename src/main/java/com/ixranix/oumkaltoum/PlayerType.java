package com.ixranix.oumkaltoum;

/**
 * How the screens' player plays: the screens only stream.
 */
public enum PlayerType {
    STREAM
}
