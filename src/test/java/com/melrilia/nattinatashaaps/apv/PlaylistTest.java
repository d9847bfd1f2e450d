/*
 * Tests Playlist, its PlaylistExpander builder and PlaylistLoader file round trip, and AudioItem,
 * under Robolectric so resources, assets and app files are available. build21 builds the four-item
 * list from Audio607821's arrays, as the screens do. tracks builds asset-only lists from bare URLs
 * with empty titles and descriptions. The tests cover track kinds, index movement and wrapping,
 * shuffle, identity versus equality checks, parcelling, in-place list-file expansion, cancelling,
 * and writing and reading JSON.
 */
package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A plain list built as the screens build it, from Audio607821's four arrays. */
    private Playlist build21() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio607821/playlist_1";
        // withResources returns the expander to build from, so the result is kept.
        expander = expander.withResources(context, R.array.Audio607821_track_files,
                R.array.Audio607821_track_titles, R.array.Audio607821_track_descriptions,
                R.array.Audio607821_track_types);
        return expander.build();
    }

    private static Playlist.PlaylistExpander tracks(String... urls) {
        // One array of empty strings serves as both titles and descriptions, and every type is
        // "asset".
        String[] empty = new String[urls.length];
        String[] types = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            empty[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("id", "name").addTracks(urls, empty, empty, types);
    }

    @Test
    public void arraysBuildEveryKindOfTrack() {
        // isExpandable reads a types array and a files array. Audio607821's arrays have nothing to
        // expand, while Audio607819's do.
        assertFalse(Playlist.isExpandable(context, R.array.Audio607821_track_types,
                R.array.Audio607821_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio607819_track_types,
                R.array.Audio607819_track_files));

        Playlist list = build21();
        assertEquals(4, list.size());
        assertEquals("Audio607821/playlist_1", list.id);
        // A new list has no current item: index -1, a null item and the Stopped state.
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        assertSame(AudioService.PlaybackState.Stopped, list.playbackState);

        // Item 0 is an asset: neither remote, downloadable nor live.
        AudioItem asset = list.getItem(0);
        assertTrue(asset.isAsset());
        assertFalse(asset.isRemote());
        assertFalse(asset.isDownloadable());
        assertFalse(asset.source.isLive());
        // Item 2 is a remote file that can be downloaded.
        AudioItem remote = list.getItem(2);
        assertTrue(remote.isRemote());
        assertTrue(remote.isDownloadable());
        assertFalse(remote.source.isLive());
        // Item 3 is a live stream: remote, but not downloadable.
        AudioItem live = list.getItem(3);
        assertTrue(live.isRemote());
        assertFalse(live.isDownloadable());
        assertTrue(live.source.isLive());
        assertEquals("http://127.0.0.1:8123/stream", list.getUrl(3));

        // getItem and getUrl return null for indexes outside 0 to 3 instead of throwing.
        assertNull(list.getItem(-1));
        assertNull(list.getItem(4));
        assertNull(list.getUrl(4));
    }

    @Test
    public void previousAndAdvanceWrapInEveryRepeatMode() {
        // Every repeat mode is tried, because MANUAL advance and previous must behave the same in
        // all of them.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist list = tracks("a", "b", "c").build();
            list.repeatMode = mode;
            // Advancing from -1 lands on 0.
            list.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), 0, list.getCurrentIndex());
            // previous from 0 wraps to the last index, 2.
            list.previous();
            assertEquals(mode.name(), 2, list.getCurrentIndex());
            list.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), 0, list.getCurrentIndex());
            // previous from -1 also lands on the last index.
            list.setCurrentIndex(-1);
            list.previous();
            assertEquals(mode.name(), 2, list.getCurrentIndex());
            // An index past the end is accepted, but it has no item. Advancing from 7 wraps to 0.
            list.setCurrentIndex(7);
            assertNull(list.getCurrentItem());
            list.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), 0, list.getCurrentIndex());
            assertTrue(list.isCurrent(0));
            assertFalse(list.isCurrent(1));
        }

        // On an empty list both calls leave the index at -1 without throwing.
        Playlist empty = tracks().build();
        empty.advance(Playlist.AdvanceReason.MANUAL);
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheTracksAndTheCurrentItem() {
        Playlist list = tracks("a", "b", "c", "d", "e", "f", "g", "h").build();
        // The item at index 5 must still be current after shuffling, even if its index changes.
        list.setCurrentIndex(5);
        AudioItem current = list.getCurrentItem();
        List<String> before = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            before.add(list.getUrl(i));
        }

        list.shuffle();

        assertSame(current, list.getCurrentItem());
        List<String> after = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            after.add(list.getUrl(i));
        }
        assertEquals(before.size(), after.size());
        // The URLs are unique and the sizes match, so containsAll shows the shuffled list is a
        // permutation of the original.
        assertTrue(after.containsAll(before));
    }

    @Test
    public void sameListSameTracksAndLookups() {
        Playlist one = tracks("a", "b").build();
        Playlist copy = tracks("a", "b").build();
        Playlist reversed = tracks("b", "a").build();
        Playlist other = new Playlist.PlaylistExpander("other", "name").build();

        // copy and one share the id "id", so they are the same playlist; other is not, and neither
        // is null.
        assertTrue(one.isSamePlaylist(copy));
        assertFalse(one.isSamePlaylist(other));
        assertFalse(one.isSamePlaylist(null));

        // matches compares identity: a copy with the same tracks does not match.
        assertTrue(one.matches((Object) one));
        assertFalse(one.matches((Object) copy));

        // isSameTracks compares URLs in order and count, so a reversed or shorter list differs.
        assertTrue(one.isSameTracks(one));
        assertTrue(one.isSameTracks(copy));
        assertFalse(one.isSameTracks(reversed));
        assertFalse(one.isSameTracks(tracks("a").build()));
        assertFalse(one.isSameTracks(null));

        // indexOf finds the very item; indexOfUrl finds an equal one.
        assertEquals(1, one.indexOf(one.getItem(1)));
        assertEquals(-1, one.indexOf(copy.getItem(1)));
        assertEquals(1, one.indexOfUrl(copy.getUrl(1)));
        assertEquals(-1, one.indexOfUrl("z"));

        // Resetting the id generator leaves isSamePlaylist unchanged for these lists with explicit
        // ids.
        Playlist.resetIdGenerator();
        assertTrue(one.isSamePlaylist(copy));
    }

    @Test
    public void itemsCompareByTrackAndSurviveParcelling() {
        // Item 2 of the Audio607821 list is a downloadable remote file. Artist and year are set so
        // the parcel carries them.
        AudioItem item = build21().getItem(2);
        item.artist = "Artist";
        item.year = "2020";

        // areSame tolerates null: two nulls are the same, but one null is not.
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(item, null));
        assertFalse(AudioItem.areSame(null, item));
        assertFalse(item.isSameTrack(AudioItem.empty()));
        assertFalse(AudioItem.empty().isSameTrack(item));
        // Items from two separately built lists count as the same track.
        assertTrue(AudioItem.areSame(item, build21().getItem(2)));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read has to start from the beginning of what was written.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(back.isSameTrack(item));
        assertEquals(item.title, back.title);
        assertEquals(item.description, back.description);
        assertEquals("Artist", back.artist);
        // The album was never set, so it is still null after the round trip.
        assertNull(back.album);
        assertEquals("2020", back.year);
        assertTrue(back.isDownloadable());
    }

    @Test
    public void aListFileExpandsInPlaceAndAFailureBuildsNothing() {
        new Playlist.PlaylistExpander(context);
        String[] none = {"", ""};
        // A "list" entry is replaced in place by the entries of its file: two inputs become four
        // items, with the asset first and the file's entries starting with tone_c.ogg at index 1.
        Playlist list = new Playlist.PlaylistExpander("id", "name")
                .addTracks(new String[] {"tone_e.ogg", "more_tracks.txt"}, none, none,
                        new String[] {"asset", "list"}).build();
        assertEquals(4, list.size());
        assertEquals("tone_e.ogg", list.getUrl(0));
        assertEquals("tone_c.ogg", list.getUrl(1));
        assertTrue(list.getItem(1).isAsset());
        assertTrue(list.getItem(3).isDownloadable());

        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("id", "name");
        // A fresh expander is pending.
        assertTrue(missing.isPending());
        missing.addTracks(new String[] {"no_such_list.txt"}, new String[] {""},
                new String[] {""}, new String[] {"list"});
        // A list file that cannot be found leaves the expander neither pending nor running, and
        // build returns null.
        assertFalse(missing.isPending() || missing.isRunning());
        assertNull(missing.build());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        // A cancelled expander ignores addTracks and builds an empty list, not null.
        cancelled.cancel();
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.addTracks(new String[] {"tone_e.ogg"}, new String[] {""},
                new String[] {""}, new String[] {"asset"}).build().size());
    }

    @Test
    public void loaderRoundTripsTheList() throws Exception {
        Playlist list = build21();
        // The folder, current index and one item's album are set, to check that each survives the
        // file.
        list.folder = "sounds";
        list.setCurrentIndex(2);
        list.getItem(0).album = "Album";
        new Playlist.PlaylistLoader(list).write(context, "t.json");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        long before = System.currentTimeMillis();
        reader.read(context, "t.json");
        // The read timestamp is the file's time, no later than just after the write and within the
        // last minute.
        assertTrue(reader.timestamp <= before && reader.timestamp > before - 60000);
        assertFalse(reader.isCancelled() || reader.isFailed());
        // Rebuilding the list needs a context.
        Playlist back = reader.toPlaylist(context);

        assertTrue(back.isSamePlaylist(list));
        assertTrue(back.isSameTracks(list));
        assertEquals("sounds", back.folder);
        assertEquals(2, back.getCurrentIndex());
        assertEquals("Album", back.getItem(0).album);
        // An artist that was never set stays null.
        assertNull(back.getItem(0).artist);
        assertTrue(back.getItem(3).source.isLive());
        assertTrue(back.getItem(2).isDownloadable());
        // The state is always restored, even though it was not set before writing.
        assertNotNull(back.playbackState);
    }
}
