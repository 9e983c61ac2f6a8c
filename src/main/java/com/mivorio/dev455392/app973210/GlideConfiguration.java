package com.mivorio.dev455392.app973210;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 keeps full colour and alpha at four bytes per pixel.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }

}
