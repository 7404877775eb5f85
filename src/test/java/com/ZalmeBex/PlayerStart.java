package com.ZalmeBex;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start under Robolectric, which plays the device: launches AudioPlayerActivity,
 * taps the first track and prints what the screen shows. The track server must be running (see
 * the README). Not a test: its name has no Test suffix, so `mvn test` skips it and
 * `mvn -q test -Dtest=PlayerStart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

	@Test
	public void start() {
		// Created first, as in the tests, so settle can run the services the activity starts.
		ServiceRunner runner = new ServiceRunner();
		AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class).setup().get();
		// Lets the playlist expand or load, so the grid has its tracks when it is printed.
		runner.settle();

		RecyclerView grid = activity.findViewById(R.id.track_grid);
		System.out.println("Tracks:");
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("  " + ((TextView) grid.getChildAt(i)).getText());
		}
		System.out.println("Columns: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

		System.out.println("Tapping the first track...");
		grid.getChildAt(0).performClick();
		// Lets the download and the tag read finish before the toast and dialog are read.
		runner.settle();
		// Either or both may be absent. A failed download or unreadable tags shows a toast, and
		// unreadable tags show no dialog.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Dialog id 2 is the track info dialog, as in AudioPlayerActivityTest.
		AlertDialog info = (AlertDialog) shadowOf(activity).getDialogById(2);
		if (info != null) {
			System.out.println("Track info dialog: " + shadowOf(info).getTitle());
			System.out.println(shadowOf(info).getMessage());
		}
		System.out.println("Info view: " + ((TextView) activity.findViewById(R.id.track_info)).getText());
	}
}
