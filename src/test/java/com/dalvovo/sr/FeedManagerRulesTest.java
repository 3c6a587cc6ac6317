/*
 * Checks FeedManager through the session that DalvoVo hands out, covering four areas. The first is
 * category index lookup before and after the app has loaded its categories. The second is
 * retryRequest repeating whichever step is set. The third is the offline menu kept in preferences.
 * The fourth is how the server's posts turn into Feed objects. Most tests call startApp first and
 * then use waitFor, because the requests finish after the call that starts them returns.
 */
package com.dalvovo.sr;

import static org.junit.Assert.*;

import com.dalvovo.AppTestBase;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.entities.Category;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.entities.Publisher;
import com.dalvovo.sr.utils.SRUtils;

import org.junit.Test;

import java.util.ArrayList;

/**
 * The rules the feed jobs rest on: category lookup, retries per step, the offline menu, and how
 * the answers' posts become feeds.
 */
public class FeedManagerRulesTest extends AppTestBase {

    /**
     * Finds a feed by exact title and fails with that title when none matches, instead of
     * returning null and failing later with a NullPointerException.
     */
    private static Feed feedTitled(ArrayList<Feed> feeds, String title) {
        for (Feed feed : feeds) {
            if (feed.title.equals(title)) {
                return feed;
            }
        }
        throw new AssertionError("no feed " + title);
    }

    @Test
    public void categoryIndexLookup() {
        DalvoVo.initialize();
        // After initialize alone no categories are known, so any id gives -1. Once the app has
        // started, id 20 is found at index 8, while a negative or unknown id still gives -1.
        assertEquals(-1, DalvoVo.getSession().getCategoryIndex(20));
        startApp();
        FeedManager session = DalvoVo.getSession();
        assertEquals(8, session.getCategoryIndex(20));
        assertEquals(-1, session.getCategoryIndex(-1));
        assertEquals(-1, session.getCategoryIndex(999));
    }

    @Test
    public void retryRequestRepeatsTheStepThatFailed() throws Exception {
        startApp();
        FeedManager session = DalvoVo.getSession();
        String token = DalvoVo.getAppToken();
        // Setting step by hand picks the request to repeat. Step 1 leads to a new app token, step
        // 2 to a new publisher object, and step 20 to a fresh feed load. Each wait ends when step
        // reaches 10 or when the reload is done.
        session.step = 1;
        session.retryRequest();
        waitFor(() -> !token.equals(DalvoVo.getAppToken()) && session.step == 10);

        Publisher publisher = session.publisher;
        session.step = 2;
        session.retryRequest();
        waitFor(() -> session.publisher != publisher && session.step == 10);

        // The added post is dated now, so it sorts first. The reloaded list then holds 21 feeds
        // with this post at index 0.
        server.addPost(1, "text", "Just in: community spotlight of the day");
        session.step = 20;
        session.retryRequest();
        waitFor(() -> session.getFeeds().size() == 21 && !session.isLoading());
        assertEquals("Just in: community spotlight of the day", session.getFeeds().get(0).title);
    }

    @Test
    public void offlineMenuParsing() {
        DalvoVo.initialize();
        // The offline menu is null both when nothing is stored and when the stored array holds
        // only an object with an id, rather than a partial list.
        assertNull(FeedManager.getOfflineMenuCategories());
        SRUtils.setPreference("offline_menu", "[{\"id\":1}]");
        assertNull(FeedManager.getOfflineMenuCategories());

        SRUtils.removePreference("offline_menu");
        // After startApp the offline menu has 16 categories. Entry 10 keeps the %VERSION%
        // placeholder unreplaced, and only categories of type 13 are enabled.
        startApp();
        ArrayList<Category> menu = FeedManager.getOfflineMenuCategories();
        assertEquals(16, menu.size());
        Category about = menu.get(10);
        assertEquals(10, about.type);
        assertEquals("About %VERSION%", about.slug);
        assertTrue(about.source.contains("%VERSION%"));
        for (Category category : menu) {
            assertEquals(category.type == 13, category.enabled);
        }
    }

    @Test
    public void postsBecomeFeedsByTheGifAndFacebookRules() {
        MainActivity activity = startApp();
        ArrayList<Feed> home = DalvoVo.getSession().getFeeds();
        // An image URL ending in .gif makes a gif; a Twitter gif plays its video.
        assertTrue(feedTitled(home, "Clash Royale emote of the day").isGif());
        Feed twitterGif = feedTitled(home, "Clash of Clans barbarian victory dance");
        assertEquals(server.url() + "/videos/barbarian-dance.mp4", twitterGif.source);

        FeedManager session = DalvoVo.getSession();
        // Opening category 3 starts a new load. The wait checks the category, the count of 5 and
        // the loading flag together, so the assertions run only after that category's load has
        // completed.
        activity.openCategory(session.getCategory(session.getCategoryIndex(3)));
        waitFor(() -> session.getCurrentCategory().categoryId == 3 && session.getFeeds().size() == 5 && !session.isLoading());
        // A Facebook flash video shows as an image; a Facebook "safe_image" gif shows its link.
        assertEquals(1, feedTitled(session.getFeeds(), "Archived flash trailer").mediaType);
        Feed safeImage = feedTitled(session.getFeeds(), "Reaction gif of the week");
        assertTrue(safeImage.isGif());
        assertEquals(safeImage.link, safeImage.getImage(0));
        assertTrue(feedTitled(session.getFeeds(), "Facebook live: clash Q&A replay").isVideo());
    }
}
