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
		// Only codes -3 and -1 store the message. Any other code is ignored.
		if (code == -3
				|| code == -1) {
			owner.mediaErrorMessage = error;
		}
	}
}
