/*
 * Handles the metadata result for one AudioItem: it removes dialog 3, cancels the pending
 * track-info request, and copies the item's title and path plus the metadata's artist, album and
 * genre into the owner's edit fields. It then builds the track info, removes the track-info dialog
 * and shows dialog 2.
 */
package com.vellelin.terbaik.myapp;

final class Audioplayer_1589576480_7e94ca4db6_MetadataCallback implements MetadataCallback {
	final Audioplayer_1589576480_7e94ca4db6 owner;
	final AudioItem item;
	
	Audioplayer_1589576480_7e94ca4db6_MetadataCallback(Audioplayer_1589576480_7e94ca4db6 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		
		Audioplayer_1589576480_7e94ca4db6.cancelTrackInfoRequest(owner);
		
		// Fill in the metadata dialog fields for this track.
		
		owner.editTitle = item.title;
		
		// A null result still opens the dialog, with artist, album and genre left blank.
		if (metadata != null) {
			owner.editArtist = metadata.artist;
			owner.editAlbum = metadata.album;
			owner.editGenre = metadata.genre;
		} else {
			owner.editArtist = "";
			owner.editAlbum = "";
			owner.editGenre = "";
		}
	
		owner.editComment = "";
		owner.editPath = item.path;
		
		Audioplayer_1589576480_7e94ca4db6.buildTrackInfo(owner);
		
		// This is set before removeTrackInfoDialog and showDialog(2) run.
		owner.editingMetadata = true;
		
		Audioplayer_1589576480_7e94ca4db6.removeTrackInfoDialog(owner);
		
		owner.showDialog(2);
	}
};
