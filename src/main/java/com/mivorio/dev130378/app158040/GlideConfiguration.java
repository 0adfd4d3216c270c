/*
 * A Glide module whose only change is asking decoders to prefer ARGB_8888 bitmaps.
 */
package com.mivorio.dev130378.app158040;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Decode images as ARGB_8888
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its own registered components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
