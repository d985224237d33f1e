package com.ixranix.oumkaltoum;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Glide 화상모듈이 적용될 때 필요하게 되는 환경설정항목들
 */
public class GlideConfiguration implements a {
    /**
     * Only this one builder field is assigned. All others are left unchanged.
     */
    @Override
    public final void a(f_2 builder) {
        // 디코딩 형식을 ARGB_8888로 설정한다.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
