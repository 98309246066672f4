package com.miritix.boyz;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Images decode at four bytes per pixel, keeping full colour and alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
