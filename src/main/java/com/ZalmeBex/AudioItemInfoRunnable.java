package com.ZalmeBex;

/**
 * Used when the item has no track info, so the same screen state is shown as by
 * AudioItemTrackInfoListener but with blank track fields.
 */
final class AudioItemInfoRunnable implements Runnable {

	final AudioplayerActivity player;
	final AudioItem item;
	
	AudioItemInfoRunnable(AudioplayerActivity player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void run
		()
	{
		// Remove the wait dialog.
		player.removeDialog(3);

		// Stop animating the thing.
		player.stopBufferAnimation();
		
		// Enable the controls.
		player.enableButtons();

		// Get the current item's name.
		player.itemName = item.name;
		
		// Clear the track details.
		player.trackArtist = "";
		player.trackAlbum = "";
		player.trackTitle = "";
		player.trackDetails = "";
		
		// Get the current item's category.
		player.itemCategory = item.category;
		
		player.showPlayingItemInfoMessage();
		
		// Marked ready even though the track fields are blank, so callers cannot rely on this flag
		// to mean data exists.
		player.trackInfoReady = true;
		
		//Show the dialog
		player.showDialog(2);

		return;
	}

};
