package com.raldedor.lantunan.adzan.bossarpon;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 asks for four bytes per pixel with alpha.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
