package com.mivorio.dev130378.app158040;

/**
 * The app's generated resource tables under the names the views read them by.
 */
final class AppResources {

    static final class StyleableAttrs {
        /** Index 0: the scrim drawn over the system window insets. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
