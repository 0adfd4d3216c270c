/*
 * STAND-IN for an outside service: the ad network's settings (see AdHelper).
 */
package com.mivorio.dev130378.app158040;

public final class AdConfig {

    private AdConfig() {
    }

    /** The kinds of ad the network serves. */
    public enum AdFormat {
        BANNER
    }
}
