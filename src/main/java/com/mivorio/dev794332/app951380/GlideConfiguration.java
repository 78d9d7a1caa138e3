package com.mivorio.dev794332.app951380;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder glideBuilder) {
        glideBuilder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
