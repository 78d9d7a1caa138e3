/*
 * Releases the adapter whenever the list is detached from its window, so neither the adapter nor
 * its item views stay held by this view afterwards.
 */
package com.mivorio.dev794332.app951380;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A later reattach does not restore the adapter, so callers must set it again before items
     * show.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //Drop the adapter once detached, recycling its existing views
        swapAdapter(null, true);
    }
}
