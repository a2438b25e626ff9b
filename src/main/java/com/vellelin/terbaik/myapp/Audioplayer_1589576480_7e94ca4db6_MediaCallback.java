package com.vellelin.terbaik.myapp;

/**
 * Media-info callback for one AudioItem; a successful result goes to the owner through
 * showDuration.
 */
final class Audioplayer_1589576480_7e94ca4db6_MediaCallback implements MediaInfoLoader.MediaCallback {
	final Audioplayer_1589576480_7e94ca4db6 owner;
	final AudioItem item;
	
	Audioplayer_1589576480_7e94ca4db6_MediaCallback(Audioplayer_1589576480_7e94ca4db6 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMediaInfo(MediaInfo mediaInfo) {
		Audioplayer_1589576480_7e94ca4db6.showDuration(owner, item,	mediaInfo);
	}

	@Override
	public final void onError(String error, int code) {
		// Only ERROR_NO_DURATION and ERROR_UNREADABLE store the message. Any other code is ignored.
		if (code == MediaInfoLoader.ERROR_NO_DURATION
				|| code == MediaInfoLoader.ERROR_UNREADABLE) {
			owner.mediaErrorMessage = error;
		}
	}
}
