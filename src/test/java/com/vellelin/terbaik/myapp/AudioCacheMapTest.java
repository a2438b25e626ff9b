/*
 * Checks AudioCacheMap on its own: eviction once entries pass the capacity given to the
 * constructor, with the listener told of removed cached entries, merging another map into this
 * one, and writing to and reading back from a named app file. The listener gets the key, the path
 * and whether deleting the file worked, and generated paths are checked against files already on
 * disk.
 */
package com.vellelin.terbaik.myapp;

import static com.vellelin.terbaik.myapp.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void overCapacityGivesUpTheLowestOldestOtherEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2 means a third key forces one entry out; the listener records key and deletion
        // result, so the list shows which entries left and whether their files went too.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        File file = File.createTempFile("evicted", ".mp3");
        File folder = new File(file.getPath() + ".d");
        // A folder with a file inside cannot be removed by a plain delete, which produces the
        // false result for c later.
        assertTrue(new File(folder, "inside").mkdirs());
        map.setPriority("a", 1);
        map.setFilePath("a", file.getPath());
        map.setFlag("a", true);
        map.setPriority("b", 1);

        map.setFlag("c", true); // new, lowest: a goes, as the older of a and b
        assertEquals(List.of("a true"), deleted);
        assertFalse(file.exists() || map.hasItem("a"));
        map.setFilePath("c", folder.getPath());
        // d at priority 1 outranks c, which was added without a priority, so c rather than b is
        // removed, leaving b and d.
        map.setStatusWithPriority("d", 1, QUEUED); // c goes, its folder cannot be deleted
        assertEquals(List.of("a true", "c false"), deleted);
        map.setStatus("e", QUEUED); // b goes, its file was not cached
        assertEquals(2, deleted.size());
        assertTrue(map.hasItem("d") && map.hasItem("e"));
    }

    @Test
    public void mergeKeepsCachedEntriesOverUncachedOnesThenAppliesCapacity() {
        // Four distinct keys exist after the merge against a capacity of 3, so "low" at -1, the
        // lowest, is the one expected to be dropped.
        AudioCacheMap map = new AudioCacheMap(3, null);
        AudioCacheMap other = new AudioCacheMap(8, null);
        map.setFlag("cached here", true);
        map.setFilePath("cached here", "/mine");
        map.setFilePath("cached in both", "/mine");
        map.setFlag("cached in both", true);
        other.setFilePath("cached here", "/theirs");
        other.setFilePath("cached in both", "/theirs");
        other.setFlag("cached in both", true);
        other.setPriority("new", 2);
        other.setPriority("low", -1);

        // The test expects an entry cached only here to keep its own path over the other map's
        // uncached one, and an entry cached in both to take the other map's path.
        map.mergeFrom(other);
        assertEquals("/mine", map.getFilePath("cached here"));
        assertEquals("/theirs", map.getFilePath("cached in both"));
        assertTrue(map.hasItem("new"));
        assertFalse(map.hasItem("low"));
    }

    @Test
    public void fileKeepsEveryFieldAndNewPathsAvoidExistingFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioCacheMap map = new AudioCacheMap(8, null);
        // The space and the query in the key show how the generated file name treats them: the
        // name is expected to end in _a_song.mp3, with the query gone.
        String key = "http://h/dir/a song.mp3?x=1";
        map.setStatusWithPriority(key, 7, DOWNLOADED);
        map.setFlag(key, true);
        map.setFilePath(key, map.generateFilePath(key));
        map.setStatus("b", ERROR);
        map.write(context, "round-trip");

        AudioCacheMap back = AudioCacheMap.read(context, "round-trip");
        CacheItem item = back.getCacheItem(key);
        assertEquals(map.getFilePath(key), item.path);
        assertEquals(DOWNLOADED, item.status);
        assertEquals(7, item.priority);
        assertTrue(item.cached);
        assertEquals(ERROR, back.getStatus("b"));
        assertThrows(FileNotFoundException.class, () -> AudioCacheMap.read(context, "no-such-file"));

        File taken = new File(item.path);
        assertTrue(taken.getName().endsWith("_a_song.mp3"));
        assertTrue(taken.getParentFile().mkdirs() || taken.getParentFile().isDirectory());
        // Once a file sits at the generated path, asking again must give a different path with the
        // same ending, so a new download does not land on an existing file.
        assertTrue(taken.createNewFile());
        String next = map.generateFilePath(key);
        assertNotEquals(item.path, next);
        assertTrue(next.endsWith("_a_song.mp3"));
        taken.delete();
    }
}
