/*
 * Routes an AudioLoader's outcome for one item back to the player: results go to
 * tracksLoadListener with that item; only error types -3 and -1 record the message.
 */
package com.ZalmeBex;

final class AudioItemLoadListener implements AudioLoader.ResultListener {

	final AudioplayerActivity player;
	final AudioItem item;
	
	AudioItemLoadListener(AudioplayerActivity player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onError
		(String msg, int errorType)
	{
		if (errorType == -3 || errorType == -1)
			player.loadErrorMessage = msg;
		return;
	}
    
	@Override
	public final void onResult
		(DownloadedItem result)
	{
		player.tracksLoadListener(item, result);
		return;
	}

};
