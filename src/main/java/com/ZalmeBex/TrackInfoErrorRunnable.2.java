package com.ZalmeBex;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final AudioplayerActivity player;
	
	TrackInfoErrorRunnable(AudioplayerActivity player) {
		this.player = player;
	}
	
	/**
	 * Unlike the success paths, this leaves the buffer animation running and the buttons
	 * unchanged.
	 */
	@Override
	public final void run
		()
	{
		 // Remove the dialog.
	    player.removeDialog(3);
		
		// Tell the user that the track info could not be read.
		Toast.makeText(player,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

		return;
	}

};
