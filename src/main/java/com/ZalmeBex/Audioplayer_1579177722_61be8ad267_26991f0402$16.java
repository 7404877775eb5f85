/*
 * Receives one AudioItem's download result for the outer player: a finished download goes to
 * onItemDownloaded along with the item it was started for, and an error can only update
 * lastErrorMessage.
 */
package com.ZalmeBex;

final class Audioplayer_1579177722_61be8ad267_26991f0402$16 implements AudioLoader.ResultListener {
	final /* synthetic */ Audioplayer_1579177722_61be8ad267_26991f0402 outer;
	final /* synthetic */ AudioItem item;
	
	Audioplayer_1579177722_61be8ad267_26991f0402$16(Audioplayer_1579177722_61be8ad267_26991f0402 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

		@Override
		public final void onDownloaded(DownloadedItem inDownloadedItem) {
			outer.onItemDownloaded(this.item, inDownloadedItem);
		}


		@Override
		public final void onError(String inExceptionMessage, int inExceptionCode) {
			// Only codes -3 and -1 are recorded; any other code is dropped and the previous
			// message stays.
			if (inExceptionCode == -3 || inExceptionCode == -1) {
				outer.lastErrorMessage = inExceptionMessage;
			}
		}
	}
