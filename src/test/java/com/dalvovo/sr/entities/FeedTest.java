/*
 * Checks Feed on its own, without starting the app: the mapping of social network and media type
 * names to indices with their fallbacks, equality by link or by guid, and that a parcel round trip
 * keeps the category's filter.
 */
package com.dalvovo.sr.entities;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.dalvovo.sr.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    @Test
    public void socialNetworkAndMediaTypeNamesMapToTheirIndices() {
        Feed feed = new Feed();
        String[] networks = {"rss", "facebook", "twitter", "youtube", "instagram", "pinterest", "tumblr", "exclusive"};
        for (int i = 0; i < networks.length; i++) {
            feed.setSocialNetwork(networks[i]);
            assertEquals(i, feed.socialNetwork);
        }
        // An unknown network name falls back to index 7, the same index as exclusive, so both
        // isExclusive and isRssOrExclusive hold.
        feed.setSocialNetwork("myspace");
        assertEquals(7, feed.socialNetwork);
        assertTrue(feed.isExclusive() && feed.isRssOrExclusive());

        String[] types = {"text", "image", "gif", "audio", "video"};
        for (int i = 0; i < types.length; i++) {
            feed.setMediaType(types[i]);
            assertEquals(i, feed.mediaType);
        }
        // An unknown media type is treated as video. With instagram then set, the feed counts as
        // an Instagram video.
        feed.setMediaType("hologram");
        assertTrue(feed.isVideo());
        feed.setSocialNetwork("instagram");
        assertTrue(feed.isInstagramVideo());
    }

    @Test
    public void equalsMatchesOnExternalIdOrGuid() {
        Feed a = new Feed();
        Feed b = new Feed();
        // Two empty feeds are not equal. Equal links make them equal with equal hashes. When the
        // links differ, equal guids still match, while different guids do not.
        assertNotEquals(a, b);
        a.link = "https://example.org/1";
        b.link = "https://example.org/1";
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.link = "https://example.org/2";
        a.guid = "c1-01";
        b.guid = "c1-01";
        assertEquals(a, b);
        b.guid = "c1-02";
        assertNotEquals(a, b);
        assertNotEquals(a, "https://example.org/1");
    }

    @Test
    public void parcelKeepsTheCategoryFilter() {
        Feed feed = new Feed();
        feed.category.filter = AppConstants.FeedFilter.FILTER_VIDEOS;
        Parcel parcel = Parcel.obtain();
        feed.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(AppConstants.FeedFilter.FILTER_VIDEOS, Feed.CREATOR.createFromParcel(parcel).category.filter);
    }
}
