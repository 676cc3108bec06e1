package com.priderex.bupeng.voicechat;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/** Spaces a grid's cells: half the spacing on each side of a cell, so cells are spacingDp apart. */
final class SpacingDecoration extends RecyclerView.ItemDecoration
{
    private final int halfSpacing;

    SpacingDecoration(Context context, float spacingDp)
    {
        float spacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp, context.getResources().getDisplayMetrics());
        // Rounded once, so every cell gets the same offset. For example, 8dp at density 1.5 is
        // 12px, which gives 6px on each side.
        halfSpacing = Math.round(spacing / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Two neighbours' halves add up to the full spacing, but the grid's outer edges get only
        // half of it.
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
