package com.ZalmeBex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ColumnGridLayoutManagerTest {

	private RecyclerView recyclerViewInWindow(int width) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		RecyclerView recyclerView = new RecyclerView(activity);
		// The height is fixed; only the width decides the count.
		frame.addView(recyclerView, new FrameLayout.LayoutParams(width, 200));
		activity.setContentView(frame);
		return recyclerView;
	}

	@Test
	public void laidOutRecyclerViewGetsTheCountClosestToTheScreensColumnWidth() {
		RecyclerView recyclerView = recyclerViewInWindow(1440);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1440, recyclerView.getWidth());

		// 3 is the base count. The 1080-dp screen gives columns of 1080 / 3 = 360, so a 1440-px
		// grid gets 1440 / 360 = 4.
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
		recyclerView.setLayoutManager(manager);

		assertEquals(4, manager.getSpanCount());

		// attached again, it starts from the same base count
		FrameLayout frame = (FrameLayout) recyclerView.getParent();
		frame.removeView(recyclerView);
		frame.addView(recyclerView);
		// The count is recomputed from the base 3 each time, not from the earlier 4.
		assertEquals(4, manager.getSpanCount());
	}

	@Test
	public void widthZeroKeepsTheCountUntilTheNextLayoutRecomputesIt() {
		RecyclerView recyclerView = recyclerViewInWindow(1440);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
		recyclerView.setLayoutManager(manager);
		// Not laid out yet: with width 0 the base count 3 stays.
		assertEquals(0, recyclerView.getWidth());
		assertEquals(3, manager.getSpanCount());

		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(4, manager.getSpanCount());
	}
}
