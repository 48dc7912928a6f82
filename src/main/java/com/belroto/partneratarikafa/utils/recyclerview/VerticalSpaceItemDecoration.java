/*
 * Adds a fixed gap under each RecyclerView row by setting the bottom offset that the layout
 * reserves for every item.
 */
package com.belroto.partneratarikafa.utils.recyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given space below every row of a list.
 */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int verticalSpaceHeight;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        this.verticalSpaceHeight = verticalSpaceHeight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only bottom is set, so the last row also gets the gap; RecyclerView zeroes outRect
        // before each call, so the other sides stay 0 pixels.
        outRect.bottom = verticalSpaceHeight;
    }
}
