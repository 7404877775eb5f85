/*
 * Stand-in for the Android support library's GridLayoutManager (recyclerview-v7), which no
 * registry here serves: only the members this app calls. It keeps the span count that the
 * RecyclerView stand-in lays its children out in; the constructor sets it through setSpanCount,
 * as the real one does.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    /**
     * This accepts counts below 1, where the library throws.
     */
    public void setSpanCount(int spanCount) {
        if (spanCount != this.spanCount) {
            this.spanCount = spanCount;
            requestLayout();
        }
    }

    public int getSpanCount() {
        return spanCount;
    }
}
