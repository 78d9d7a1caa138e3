package com.mivorio.dev794332.app951380;

final class Audio510439$16 implements ShoutcastInfoLoader.ResultListener {

	private final AudioItem item;
	private final Audio510439 context;
	
	Audio510439$16(Audio510439 c, AudioItem audioItem) {
		item = audioItem;
		context = c;
	};
	
	@Override
	public final void onResult(ResultItem result) {
		context.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String rawHtml, int errorCode) {
		switch (errorCode) {
		// Only these two codes keep the raw HTML on the activity. All other codes are ignored.
		case -3: // No break - same as next.
		case -1:
			context.lastBadHtml = rawHtml;
			break;
		}
	}

}
