package com.ZalmeBex;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Reads the screen size from the display metrics of the context's resources.
 */
final class DisplayHelper {

	private DisplayHelper() {
	}

	static boolean hasScreenWidth(Context context) {
		return getScreenWidth(context) > 0;
	}

	static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Gives 0 when there are no metrics, which hasScreenWidth reports as no width.
		return metrics != null ? metrics.widthPixels : 0;
	}
}
