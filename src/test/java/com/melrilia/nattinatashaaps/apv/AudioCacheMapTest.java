/*
 * Exercises AudioCacheMap on its own: least-recently-used eviction at a fixed capacity with the
 * delete callback for kept files, file names derived from long or non-ASCII keys, and a JSON round
 * trip that keeps use order. CachePrefs is set up with the application before each test, before
 * any map is built.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Before
    public void setUp() {
        CachePrefs.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void insertPastCapacityDropsTheLeastRecentlyUsedItemAndItsKeptFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion as "key result".
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        map.setItemFlag("a", true);
        map.setItemFlag("b", false);
        // A real empty file at a's path lets the eviction delete actually succeed.
        File file = new File(map.getItemPath("a"));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();

        // Order after inserting a and b is a, b; reading a makes it b, a.
        map.getItem("a"); // "b" is now the eldest; an unkept item goes without a delete
        // A third entry exceeds capacity 2 and evicts b, and no callback fires because b was not
        // kept.
        map.setItemState("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasItem("b"));
        assertTrue(deleted.isEmpty());

        // Order is now a, c, so d evicts a; a was kept, so its file is deleted and the listener
        // gets "a true".
        map.setItemPosition("d", 10);
        assertFalse(map.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a true"), deleted);
    }

    @Test
    public void longOrOddKeysGiveOneShortFileName() {
        // A null listener is accepted when no eviction is expected to delete anything.
        AudioCacheMap map = new AudioCacheMap(4, null);
        StringBuilder key = new StringBuilder("https://example.org/?q=");
        // The key grows to 253 characters (23 for the prefix, 180 for "track " times 30, and 50
        // digits), well past the 120 limit checked below.
        for (int i = 0; i < 30; i++) {
            key.append("track ").append(i);
        }
        map.setItemFlag(key.toString(), true);
        String filename = map.getItem(key.toString()).filename;
        assertTrue(filename.length() <= 120);
        assertTrue(filename.matches("[A-Za-z0-9._-]+"));
        // getItemPath resolves the same path whether given the key or the stored file name.
        assertEquals(map.getItemPath(key.toString()), map.getItemPath(filename));
        // The two URLs differ only in accented letters, which must not collapse into one name.
        assertNotEquals(AudioCacheMap.toFileName("http://127.0.0.1/files/\u00e9t\u00e9.ogg"),
                AudioCacheMap.toFileName("http://127.0.0.1/files/\u00f4t\u00e0.ogg"));
    }

    @Test
    public void jsonKeepsItemsAndTheirUseOrder() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setItemPositionAndState("a", 700, CacheItem.CacheState.PAUSED);
        map.setItemFlag("b", true);
        // Reading a leaves b as the least recently used of the two.
        map.getItem("a");
        // Swapping PAUSED for an unknown state name checks that loading turns it into READY, as
        // asserted below.
        AudioCacheMap copy = AudioCacheMap.fromJson(map.toJson()
                .replace("PAUSED", "GONE"));
        // "b" was used least recently, so it is dropped first.
        AudioCacheMap bounded = new AudioCacheMap(2, null);
        // Merging copies the items in their saved use order, so adding c to the bounded map evicts
        // b, not a.
        bounded.mergeFrom(copy);
        bounded.setItemFlag("c", true);
        assertFalse(bounded.hasItem("b"));
        assertTrue(bounded.hasItem("a"));
        assertEquals(700, copy.getItem("a").position);
        assertEquals(CacheItem.CacheState.READY, copy.getItem("a").state);
        assertTrue(copy.isDownloaded("b"));
    }
}
