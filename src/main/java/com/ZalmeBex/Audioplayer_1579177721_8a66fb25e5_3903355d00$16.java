/*
 * Download callback tied to one AudioItem: a finished download passes that item and its FileResult
 * to the owner's setTrackInfo.
 */
package com.ZalmeBex;

final class Audioplayer_1579177721_8a66fb25e5_3903355d00$16
	implements Downloader.DownloadListener
{

	@Override
	public final void onDownloaded(FileResult fileResult)
	{
		owner.setTrackInfo(item, fileResult);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 record the message on the owner; any other code is ignored.
		if (code == -3 || code == -1)
		{
			owner.errorMessage = message;
		}
	}

	final Audioplayer_1579177721_8a66fb25e5_3903355d00 owner;
	final AudioItem item;

	Audioplayer_1579177721_8a66fb25e5_3903355d00$16(Audioplayer_1579177721_8a66fb25e5_3903355d00 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}
}
