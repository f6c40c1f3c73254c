/*
 * Configures Glide through its module hooks: sets the preferred decode format and registers no
 * extra components.
 */
package com.welreria.developer;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide module that makes Glide prefer ARGB_8888 decoding.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // A preference only, so Glide may still decode some images in another format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Empty, so Glide keeps its default components.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
