package com.mivorio.dev130378.app158040;

/** How the screens' player plays: every screen streams its items. */
public enum PlayerType {
    STREAM
}
