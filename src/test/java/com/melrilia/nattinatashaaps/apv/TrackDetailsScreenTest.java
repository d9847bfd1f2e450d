package com.melrilia.nattinatashaaps.apv;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;
import java.util.Collection;

/**
 * Track info of a bundled track on the screens whose tag result goes through a split-out
 * listener (TrackDetailsCallback, Audio607823$17): the dialog keeps the playlist's own title and
 * shows the tags' artist, album and year. The other jobs of these screens run in
 * {@link AudioScreenTest}, whose helpers this test uses.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackDetailsScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio607822.class},
                {Audio607823.class},
        });
    }

    final AudioScreenTest screen;

    public TrackDetailsScreenTest(Class<? extends AndromoActivity> screen) {
        this.screen = new AudioScreenTest(screen);
    }

    @Before
    public void setUp() {
        screen.setUp();
    }

    @After
    public void tearDown() {
        screen.tearDown();
    }

    @Test
    public void assetTrackInfoShowsItsOwnTitleAndItsTags() throws Exception {
        screen.launch();
        int i = screen.track(AudioItem::isAsset);
        AudioItem item = screen.adapter().getItem(i);
        String key = "asset@" + screen.app.getAssets().openFd(item.url).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        screen.clickRowMenu(i, 6);
        AudioScreenTest.waitFor(() -> AudioScreenTest.latestDialog() instanceof AlertDialog
                && AudioScreenTest.latestDialog().isShowing());
        assertEquals(item.title, AudioScreenTest.infoLine(R.id.title_text));
        assertEquals("An Artist", AudioScreenTest.infoLine(R.id.artist_text));
        assertEquals("An Album", AudioScreenTest.infoLine(R.id.album_text));
        assertEquals("1999", AudioScreenTest.infoLine(R.id.year_text));
        assertEquals(item.description, AudioScreenTest.infoLine(R.id.description_text));
    }
}
