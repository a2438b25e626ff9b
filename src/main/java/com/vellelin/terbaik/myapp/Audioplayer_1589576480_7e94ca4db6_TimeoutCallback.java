package com.vellelin.terbaik.myapp;

/**
 * Same steps as the metadata callback, but with no metadata and all fields blank. Here removeTrackInfoDialog
 * runs before the fields are filled.
 */
final class Audioplayer_1589576480_7e94ca4db6_TimeoutCallback implements Runnable {
	final Audioplayer_1589576480_7e94ca4db6 owner;
	final AudioItem item;
	
	Audioplayer_1589576480_7e94ca4db6_TimeoutCallback(Audioplayer_1589576480_7e94ca4db6 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		Audioplayer_1589576480_7e94ca4db6.cancelTrackInfoRequest(owner);
		Audioplayer_1589576480_7e94ca4db6.removeTrackInfoDialog(owner);
		
		// Fill in the metadata dialog fields for this track.
		
		owner.editTitle = item.title;
		
		owner.editArtist = "";
		owner.editAlbum = "";
		owner.editGenre = "";
		owner.editComment = "";
		owner.editPath = item.path;
		
		Audioplayer_1589576480_7e94ca4db6.buildTrackInfo(owner);
		
		owner.editingMetadata = true;
		
		owner.showDialog(2);
	}
};
