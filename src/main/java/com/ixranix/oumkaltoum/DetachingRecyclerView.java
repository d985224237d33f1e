/*
 * A RecyclerView that drops its adapter whenever it leaves its window. The three constructors only
 * pass their arguments on to the matching RecyclerView constructors.
 */
package com.ixranix.oumkaltoum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * 창에서 분리될 때 어댑터를 자동으로 분리하는 리싸이클러뷰
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The parent's detach work runs first, and only then is the adapter removed. Passing true
        // recycles the item views it still holds.
        super.onDetachedFromWindow();
        // 리싸이클러뷰로부터 어댑터를 분리한다.
        swapAdapter(null, true);
    }

}
