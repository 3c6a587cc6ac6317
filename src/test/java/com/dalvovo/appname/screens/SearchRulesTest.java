/*
 * Checks the search paging rules by reading and setting fields of the session from
 * DalvoVo.getSession alongside the results screen. The scroll listener asks for a next page only
 * while no request is running and the list moves down at the footer. The session keeps the first
 * page in searchResults and a further page in newFeeds. A new query starts again from a fresh
 * first page. Loading flags are set by hand to hold the listener in a chosen state.
 */
package com.dalvovo.appname.screens;

import static com.dalvovo.appname.screens.SearchFlowTest.scrollToEnd;
import static com.dalvovo.appname.screens.SearchFlowTest.submit;
import static org.junit.Assert.*;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.dalvovo.AppTestBase;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.entities.Feed;
import com.sr.feedsapp.allclash.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The rules the search jobs rest on: when the list asks for the next page, and how the session
 * keeps a first page, a further page and a new search apart.
 */
public class SearchRulesTest extends AppTestBase {

    @Test
    public void theNextPageIsAskedOnlyOnADownwardScrollAtTheFooterWhileIdle() {
        MainActivity activity = startApp();
        FeedManager session = DalvoVo.getSession();
        SearchResultsFragment search = submit(activity, "clash");
        waitFor(() -> search.resultsAdapter.results.size() == 20);

        // A request in flight blocks a second one.
        session.loadingFeeds = true;
        scrollToEnd(search);
        assertFalse(session.loadingMore);
        session.loadingFeeds = false;
        // An upward scroll at the end asks for nothing even once idle, and the single downward
        // step after it starts the load.
        search.recyclerView.scrollBy(0, -1);
        assertFalse(session.isLoading());
        search.recyclerView.scrollBy(0, 1);
        assertTrue(session.loadingMore);
        waitFor(() -> search.resultsAdapter.results.size() == 26);

        // An empty list ends with no "no more results" message.
        submit(activity, "zzzz");
        waitFor(() -> !session.isLoading() && search.resultsAdapter.results.isEmpty());
        // The listener is built and called by hand with a zero scroll on an empty list, showing
        // that no "no more results" toast comes when there are no results at all.
        new SearchResultsFragment.LoadMoreScrollListener(search, (LinearLayoutManager) search.recyclerView.getLayoutManager())
                .onScrolled(search.recyclerView, 0, 0);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aFurtherPageFollowsTheCursorAndANewSearchStartsOver() {
        MainActivity activity = startApp();
        FeedManager session = DalvoVo.getSession();
        SearchResultsFragment search = submit(activity, "clash");
        waitFor(() -> search.resultsAdapter.results.size() == 20);
        assertTrue(search.resultsAdapter.hasMoreResults);
        ArrayList<Feed> first = new ArrayList<>(session.searchResults);
        // This is the timestamp of the last first-page feed; every feed of the next page is older,
        // so paging continues from it as a cursor.
        long last = first.get(19).timestampMillis;

        scrollToEnd(search);
        waitFor(() -> search.resultsAdapter.results.size() == 26);
        // searchResults still holds only the first page, and the six added results sit in
        // newFeeds.
        assertEquals(first, session.searchResults);
        assertEquals(6, session.newFeeds.size());
        for (Feed feed : session.newFeeds) {
            assertTrue(feed.timestampMillis < last);
        }
        assertFalse(search.resultsAdapter.hasMoreResults);

        submit(activity, "season 12");
        // The wait also requires loading to have ended, so the list it reads belongs to the
        // finished new search.
        waitFor(() -> !session.isLoading() && search.resultsAdapter.results.size() == 1);
        assertEquals(1, session.searchResults.size());
        assertEquals("Clash Royale season 12 patch notes", search.resultsAdapter.results.get(0).title);
        assertFalse(search.resultsAdapter.hasMoreResults);
    }

    @Test
    public void aFailedFurtherPageShowsRetryWhichStartsFromTheFirstPage() {
        SearchResultsFragment search = submit(startApp(), "clash");
        FeedManager session = DalvoVo.getSession();
        View retry = search.getView().findViewById(R.id.searchRetryButton);
        waitFor(() -> search.resultsAdapter.results.size() == 20);

        server.setFailing(true);
        // The further page fails, and the loading flags end up cleared so they do not block a
        // later request.
        scrollToEnd(search);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertFalse(session.isLoading());

        server.setFailing(false);
        // Retry loads the first page again: 20 results rather than 26, with further pages offered
        // once more.
        retry.performClick();
        waitFor(() -> !session.isLoading() && search.resultsAdapter.results.size() == 20);
        assertTrue(search.resultsAdapter.hasMoreResults);
        assertEquals(View.GONE, retry.getVisibility());
    }
}
