/*
 * Drives the running app under Robolectric to check the filtered feed screen reached from the
 * categories menu. Each test starts the app, may open or long-press feeds on the home list, then
 * opens the screen through openOffline. It then clicks status and sort buttons and reads the
 * adapter's feeds list right after each click. The helpers share the paused main looper: idleFor
 * advances its clock so posted layout, fragment and animation work runs, and row and openOffline
 * rely on it before reading views.
 */
package com.dalvovo.appname.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.dalvovo.AppTestBase;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.appname.carousel.FeedAdapter;
import com.dalvovo.sr.entities.Feed;
import com.sr.feedsapp.allclash.R;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Offline category: the feeds at hand filtered by status and sorted by its comparators.
 */
public class OfflineFeedsTest extends AppTestBase {

    /**
     * Advances the paused main looper's clock by the given time, running each task posted to come
     * due within it.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Collects the guid of each feed in the adapter's current list, in display order, so a whole
     * filter result compares with one assertEquals.
     */
    private static List<String> guids(FeedAdapter adapter) {
        List<String> guids = new ArrayList<>();
        for (Feed feed : adapter.feeds) {
            guids.add(feed.guid);
        }
        return guids;
    }

    /**
     * Scrolls first and idles so the row gets laid out, since findViewHolderForAdapterPosition
     * returns null for a position with no bound holder.
     */
    private static View row(RecyclerView list, int row) {
        list.scrollToPosition(row);
        idleFor(100);
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Opens the Offline category from the categories menu. */
    private static FilterFeedsFragment openOffline(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_categories);
        CategoryListFragment menu = (CategoryListFragment) activity.getSupportFragmentManager().findFragmentByTag("menu");
        ListView list = menu.getView().findViewById(R.id.categoryList);
        // The loop does not stop at the first match, so every row whose category type equals 13
        // gets clicked.
        for (int i = 0; i < list.getCount(); i++) {
            if (menu.adapter.getCategory(i).type == 13) {
                list.performItemClick(null, i, 0);
            }
        }
        // Gives the fragment change time to run before the current fragment is read and cast.
        idleFor(60);
        return (FilterFeedsFragment) activity.fragmentStack.getCurrentFragment();
    }

    @Test
    public void offlineListsTheFeedsAtHandByStatusAndOrder() {
        MainActivity activity = startApp();
        RecyclerView home = feedList(homeFragment());
        // Opening home row 0 and long-pressing row 4 give the status filters known results: viewed
        // then holds only c1-01 and bookmarked only c1-05.
        row(home, 0).performClick();
        activity.onBackPressed();
        row(home, 4).performLongClick();

        FilterFeedsFragment offline = openOffline(activity);
        View view = offline.getView();
        RecyclerView list = view.findViewById(R.id.filterRecycler);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        assertEquals(500, activity.fragmentStack.stackId);
        assertEquals(20, adapter.feeds.size());
        assertEquals("c1-01", adapter.feeds.get(0).guid);

        view.findViewById(R.id.statusViewed).performClick();
        assertEquals(Collections.singletonList("c1-01"), guids(adapter));
        view.findViewById(R.id.statusBookmarked).performClick();
        assertEquals(Collections.singletonList("c1-05"), guids(adapter));
        view.findViewById(R.id.statusUnseen).performClick();
        // Unseen is the 20 feeds minus the one viewed feed, so 19.
        assertEquals(19, adapter.feeds.size());
        assertFalse(guids(adapter).contains("c1-01"));

        view.findViewById(R.id.sortOldest).performClick();
        assertEquals("c1-20", adapter.feeds.get(0).guid);
        view.findViewById(R.id.sortTitle).performClick();
        for (int i = 1; i < adapter.feeds.size(); i++) {
            assertTrue(adapter.feeds.get(i - 1).title.compareTo(adapter.feeds.get(i).title) <= 0);
        }
        view.findViewById(R.id.sortNewest).performClick();
        assertEquals("c1-02", adapter.feeds.get(0).guid);

        // A feed opened from here is no longer unseen when the list shows again.
        assertEquals("c1-04", adapter.feeds.get(2).guid);
        // Opening c1-04 marks it viewed, so on return the unseen list drops from 19 to 18.
        row(list, 2).performClick();
        assertTrue(activity.fragmentStack.getCurrentFragment() instanceof FeedDetailFragment);
        activity.onBackPressed();
        assertSame(offline, activity.fragmentStack.getCurrentFragment());
        assertEquals(18, adapter.feeds.size());
        assertFalse(guids(adapter).contains("c1-04"));
        // A second back leaves this screen and brings back the home fragment.
        activity.onBackPressed();
        assertSame(homeFragment(), activity.fragmentStack.getCurrentFragment());
    }

    @Test
    public void emptyStateFollowsTheFilterAndTheItemAnimations() {
        MainActivity activity = startApp();
        FilterFeedsFragment offline = openOffline(activity);
        View empty = offline.getView().findViewById(R.id.filterEmptyText);
        assertEquals(View.GONE, empty.getVisibility());
        offline.getView().findViewById(R.id.statusBookmarked).performClick();
        assertEquals(View.VISIBLE, empty.getVisibility());
        offline.getView().findViewById(R.id.statusAll).performClick();
        assertEquals(View.GONE, empty.getVisibility());

        RecyclerView list = offline.getView().findViewById(R.id.filterRecycler);
        assertTrue(list.getItemAnimator() instanceof FilterFeedsFragment.AnimationsDoneAnimator);
        FeedAdapter adapter = (FeedAdapter) list.getAdapter();
        // Lets any running item animations end first, so the removal below is the only one
        // pending.
        idleFor(100);
        // The size is read before clearing, because the removal notice needs the old count.
        int count = adapter.feeds.size();
        adapter.feeds.clear();
        adapter.notifyItemRangeRemoved(0, count);
        // The empty text depends on the item animator finishing the removal animation, which this
        // long idle lets run.
        idleFor(1000);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
