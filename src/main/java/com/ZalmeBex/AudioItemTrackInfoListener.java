package com.ZalmeBex;

final class AudioItemTrackInfoListener implements TrackInfoListener {

	final AudioplayerActivity player;
	final AudioItem item;
	
	AudioItemTrackInfoListener(AudioplayerActivity player, AudioItem item) {
		this.player = player;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo
		(TrackInfo ti)
	{
		// Remove the wait dialog.
		player.removeDialog(3);

		// Stop animating the thing.
		player.stopBufferAnimation();
		
		// Get the current item's name.
		player.itemName = item.name;
		
		if (ti != null) {
			// Get the track's artist, album and title.
			player.trackArtist = ti.artist;
			player.trackAlbum = ti.album;
			player.trackTitle = ti.title;
		} else {
			// Clear the track details.
			player.trackArtist = "";
			player.trackAlbum = "";
			player.trackTitle = "";
		}
		
		player.trackDetails = "";
		
		// Get the current item's category.
		player.itemCategory = item.category;
		
		player.showPlayingItemInfoMessage();
		
		// Set before the buttons are enabled, so any control handler sees the info as ready.
		player.trackInfoReady = true;
		
		// Enable the controls.
		player.enableButtons();
		
		//Show the dialog
		player.showDialog(2);
		
		return;
	}

};
