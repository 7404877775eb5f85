package com.ZalmeBex;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that automatically calculates the column count to fill the screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * A weak reference, so the manager never keeps a detached RecyclerView alive. It is cleared on
	 * detach.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	/**
	 * The first span count, the constructor's, so computeSpanCount always starts from the same
	 * base count.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
	}

	/**
	 * Tries defaultCount up to defaultCount + 8 columns and stops as soon as the difference grows.
	 * For example, with screen 1080, default 3 and RecyclerView 1440, the target is 360. Three
	 * columns give 480 (diff 120), four give 360 (diff 0), and five give 288 (diff 72), which
	 * stops the search, so the answer is 4.
	 */
	protected final int computeSpanCount(int defaultCount)
	{
		RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) return defaultCount;

		// Width is 0 before the first layout pass. Each call made in that state adds one more
		// listener.
		if (recyclerView.getWidth() == 0)
		{
			// Add a global layout listener which will be activated after current layout pass
			// (so the RV width will be available in the next pass)
			ViewTreeObserver vto = recyclerView.getViewTreeObserver();
			SpanCountUpdater spanCountUpdater = new SpanCountUpdater(recyclerView);
			vto.addOnGlobalLayoutListener(spanCountUpdater);
			return defaultCount;
		}

		Context context = recyclerView.getContext();
		if (DisplayHelper.hasScreenWidth(context))
		{
			int recyclerViewWidth = recyclerView.getWidth();
			// The target column width comes from the full screen width, not from the
			// RecyclerView's own width.
			int columnWidth = DisplayHelper.getScreenWidth(context) / defaultCount;

			// Pick the column count whose width is closest to the target column width.
			int answer = defaultCount;
			int diff = Integer.MAX_VALUE;
			for (int i = 0; i < 9; i++)
			{
				int tempCount = defaultCount + i;
				int tempDiff = Math.abs((recyclerViewWidth / tempCount) - columnWidth);
				if (tempDiff < diff)
				{
					diff = tempDiff;
					answer = tempCount;
				}
				else if (tempDiff > diff)
					break;
			}
			return answer;
		}
		return defaultCount;
	}

	protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		public SpanCountUpdater(RecyclerView rv)
		{
			recyclerView = rv;
		}

		/**
		 * Removes itself first so each listener recomputes only once, rather than on every later
		 * layout.
		 */
		@Override
		public final void onGlobalLayout()
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) // api < 16
			{
				// noinspection deprecation
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			layoutManager.setSpanCount(computeSpanCount(spanCount));
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<>(recyclerView);
		setSpanCount(computeSpanCount(spanCount)); // Keeps the current count if the width is still 0.
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// Only the first count is kept: a computed count taken as the base would grow the next one.
		if (this.spanCount == 0) this.spanCount = spanCount;
	}
}
