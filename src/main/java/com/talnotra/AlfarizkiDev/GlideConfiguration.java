package com.talnotra.AlfarizkiDev;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(GlideBuilder builder) {
        // Prefer ARGB_8888 decoding, four bytes per pixel with full alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
