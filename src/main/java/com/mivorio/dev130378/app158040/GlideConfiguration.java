package com.mivorio.dev130378.app158040;

import com.bumptech.glide.d.a;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * ARGB_8888 uses 4 bytes per pixel, which trades memory for image quality.
 */
public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
