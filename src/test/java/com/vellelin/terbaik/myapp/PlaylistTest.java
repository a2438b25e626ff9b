/*
 * Supplies the sample and dump helpers that PlaylistManagersTest also uses, and checks the cancel
 * paths of PlaylistLoader and PlaylistExpander. dump turns every public String field and every
 * track into a single string, so two playlists can be compared with one assertEquals.
 */
package com.vellelin.terbaik.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.vellelin.terbaik.myapp.Playlist.PlaylistLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** All fields set but artist; two tracks, one without a description. */
    static Playlist sample() throws Exception {
        Playlist p = new Playlist("id", "Title");
        // Each public non-final String field is set to its own name plus "!", so a field lost in a
        // round trip shows up by name.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class && !Modifier.isFinal(field.getModifiers())) {
                field.set(p, field.getName() + "!");
            }
        }
        // Left null to check that a null field survives a save and load.
        p.artist = null;
        p.tracks.add(new Playlist.Track("f1", "t1", null, "audio"));
        p.tracks.add(new Playlist.Track("f2", "t2", "d2", "video"));
        return p;
    }

    /** Every field and track of p. */
    static String dump(Playlist p) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Field field : Playlist.class.getFields()) {
            // Fields come in the same order for both playlists, so the two dumps line up.
            if (field.getType() == String.class) {
                s.append(field.getName()).append('=').append(field.get(p)).append(' ');
            }
        }
        for (Playlist.Track t : p.tracks) {
            s.append('[').append(t.file).append('|').append(t.title).append('|')
                    .append(t.description).append('|').append(t.type).append(']');
        }
        return s.toString();
    }

    @Test
    public void cancelledSaveOrReadStopsAndKeepsTheOldFile() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Playlist old = sample();
        new PlaylistLoader(old).save(app, "kept");
        PlaylistLoader saver = new PlaylistLoader(sample());
        // A loader cancelled before saving throws, and only the earlier "kept" file remains in the
        // file list.
        saver.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
        assertThrows(IOException.class, () -> saver.save(app, "kept"));
        assertEquals(List.of("kept"), Arrays.asList(app.fileList()));

        PlaylistLoader loader = new PlaylistLoader();
        loader.load(app, "kept");
        assertEquals(dump(old), dump(loader.readPlaylist(app)));
        loader.cancelMode = PlaylistLoader.CancelMode.CANCELLED;
        // The same cancel mode makes a later read throw as well.
        assertThrows(IOException.class, () -> loader.readPlaylist(app));
    }

    @Test
    public void expanderLeavesMissingFieldsNullAndStopsWhenCancelled() throws Exception {
        String[] files = {"a", "b"};
        // Arrays shorter than the file list leave those fields null: the second title, and both
        // descriptions, since the descriptions array is empty.
        Playlist p = new Playlist.PlaylistExpander("id", "T")
                .addTracks(files, new String[] {"A"}, new String[0], new String[] {"x", "y"})
                .build();
        Playlist want = new Playlist("id", "T");
        want.tracks.add(new Playlist.Track("a", "A", null, "x"));
        want.tracks.add(new Playlist.Track("b", null, null, "y"));
        assertEquals(dump(want), dump(p));

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "T");
        cancelled.cancel();
        // An expander cancelled before adding tracks builds null.
        assertNull(cancelled.addTracks(files, files, files, files).build());
    }
}
