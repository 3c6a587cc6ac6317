/*
 * Runs searches through the toolbar's SearchView of the started app and checks what the results
 * screen shows: the matching results, the paging footer, the empty text and the retry button.
 * Results arrive asynchronously, so each test waits with waitFor on the adapter or on a view's
 * visibility before asserting. submit and scrollToEnd are also used by SearchRulesTest.
 */
package com.dalvovo.appname.screens;

import static org.junit.Assert.*;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dalvovo.AppTestBase;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.entities.Feed;
import com.sr.feedsapp.allclash.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * The search jobs, run from MainActivity's toolbar against the stand-in server.
 */
public class SearchFlowTest extends AppTestBase {

    /** Submits the query in the toolbar's SearchView and returns the search screen, if any. */
    static SearchResultsFragment submit(MainActivity activity, String query) {
        // setQuery with submit set to true sends the query as if typed and confirmed; the fragment
        // tagged search is then looked up, and null means no search screen was opened.
        Toolbar toolbar = activity.findViewById(R.id.mainToolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        return (SearchResultsFragment) activity.getSupportFragmentManager().findFragmentByTag("search");
    }

    static void scrollToEnd(SearchResultsFragment search) {
        // A distance far past any list height lands on the last row, because the RecyclerView
        // stops scrolling at its end.
        search.recyclerView.scrollBy(0, 1000000);
    }

    @Test
    public void aQueryListsTheMatchingPostsAndAShortOneSearchesNothing() {
        MainActivity activity = startApp();
        // Three characters, counting the trailing space, are still refused: no screen opens and a
        // toast shows instead.
        assertNull(submit(activity, "cl "));
        assertEquals("Type at least three characters to search", ShadowToast.getTextOfLatestToast());

        SearchResultsFragment search = submit(activity, "clash");
        waitFor(() -> search.resultsAdapter.results.size() == 20);
        assertEquals(400, activity.fragmentStack.stackId);
        assertTrue(homeFragment().isHidden());
        for (Feed feed : search.resultsAdapter.results) {
            // Each result has the query in its title or content, ignoring case.
            assertTrue((feed.title + feed.content).toLowerCase(Locale.ROOT).contains("clash"));
        }
        TextView title = search.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.resultTitle);
        assertEquals("Clash Royale season 12 patch notes", title.getText().toString());
        assertEquals(View.GONE, search.getView().findViewById(R.id.searchEmptyText).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageThenSaysNoMoreOnce() {
        SearchResultsFragment search = submit(startApp(), "clash");
        waitFor(() -> search.resultsAdapter.results.size() == 20);
        // There are 21 rows: the 20 results plus a footer row at position 20 while more may
        // follow.
        assertEquals(21, search.recyclerView.getAdapter().getItemCount());

        scrollToEnd(search);
        // The footer shows its progress bar while the next page loads.
        View footer = search.recyclerView.findViewHolderForAdapterPosition(20).itemView;
        assertEquals(View.VISIBLE, footer.findViewById(R.id.resultProgress).getVisibility());
        waitFor(() -> search.resultsAdapter.results.size() == 26);
        // The second page adds 6 results, and the item count equals the result count, so no footer
        // row remains once no further page is offered.
        assertEquals(26, search.recyclerView.getAdapter().getItemCount());
        assertEquals(0, ShadowToast.shownToastCount());

        // Reaching the end twice more, with a small upward scroll between, still yields only one
        // toast.
        scrollToEnd(search);
        search.recyclerView.scrollBy(0, -10);
        scrollToEnd(search);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("No more results for clash", ShadowToast.getTextOfLatestToast());
        assertEquals(26, search.resultsAdapter.results.size());
    }

    @Test
    public void noMatchShowsTheEmptyStateAndAFailureTheRetryButton() {
        MainActivity activity = startApp();
        SearchResultsFragment search = submit(activity, "zzzz");
        View empty = search.getView().findViewById(R.id.searchEmptyText);
        View retry = search.getView().findViewById(R.id.searchRetryButton);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, search.recyclerView.getAdapter().getItemCount());

        server.setFailing(true);
        // A new query reuses the open results screen rather than adding another.
        assertSame(search, submit(activity, "clash"));
        // With the server failing, the retry button shows and the empty text stays hidden.
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.getVisibility());

        server.setFailing(false);
        // Retry reruns the search, and the button hides again once results arrive.
        retry.performClick();
        waitFor(() -> search.resultsAdapter.results.size() == 20);
        assertEquals(View.GONE, retry.getVisibility());
    }
}
