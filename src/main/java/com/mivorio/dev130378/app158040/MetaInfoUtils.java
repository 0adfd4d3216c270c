package com.mivorio.dev130378.app158040;

import java.text.NumberFormat;

/** File info as text. */
public final class MetaInfoUtils {

    private MetaInfoUtils() {
    }

    /** A number of minutes in the user's number format (R.string.m_minutes adds the unit). */
    public static String formatMinutes(Long minutes) {
        return NumberFormat.getIntegerInstance().format(minutes.longValue());
    }
}
