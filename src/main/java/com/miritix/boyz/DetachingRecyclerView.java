/*
 * A RecyclerView that, whenever it is removed from its window, swaps in a null adapter and asks
 * the base class to remove and recycle its existing views; its three constructors only pass their
 * arguments on.
 */
package com.miritix.boyz;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Drop the adapter when leaving the window so its views can be released
        swapAdapter(null, true);
    }
}
