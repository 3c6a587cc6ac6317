/*
 * Runs the feed jobs of MainActivity against the local test server: start-up and sign-in, the
 * categories menu, layout buttons and filters, pull to refresh, paging, retry dialogs, offline
 * start, the update banner, the exclusive section and ads. Each test starts the app and acts
 * through views, menu items, or listeners reached by reflection. It then waits for the session
 * from DalvoVo.getSession() to stop loading before checking the adapter, the fragment stack id and
 * stored preferences. Between steps the server's answers are changed with setFailing or addPost,
 * or by editing its data, and the next request sees the change.
 */
package com.dalvovo.appname.screens;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvovo.AppTestBase;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.appname.carousel.FeedAdapter;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.entities.Category;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.utils.SRUtils;
import com.example.api.StandInServer;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.sr.feedsapp.allclash.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The feed jobs, run from MainActivity against the stand-in server.
 */
public class FeedFlowTest extends AppTestBase {

    private static FeedManager session() {
        return DalvoVo.getSession();
    }

    /**
     * Category ids are mapped to their index in the session before the lookup.
     */
    private static Category category(int id) {
        return session().getCategory(session().getCategoryIndex(id));
    }

    private static FeedsFragment current(MainActivity activity) {
        return (FeedsFragment) activity.fragmentStack.getCurrentFragment();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void scrollToEnd(FeedsFragment fragment) {
        // A million pixels is more than any loaded page, so the list always lands at its end and
        // triggers paging.
        fragment.recyclerView.scrollBy(0, 1000000);
    }

    @Test
    public void startAuthenticatesSendsTheAdIdAndShowsTheFirstCategory() {
        MainActivity activity = startApp();

        assertNotNull(DalvoVo.getAppToken());
        // The advertising id reaches the server asynchronously. Exactly one is sent, and in this
        // environment its value is "ERROR".
        waitFor(() -> server.advertisingIds().size() == 1);
        assertEquals("ERROR", server.advertisingIds().get(0));
        // A successful start stores the menu for later offline starts.
        assertTrue(FeedManager.hasOfflineMenu());
        FeedsFragment home = homeFragment();
        assertEquals(100, activity.fragmentStack.stackId);
        // The first page holds 20 feeds.
        assertEquals(20, home.feedAdapter.feeds.size());
        assertEquals("Clash Royale season 12 patch notes", home.feedAdapter.feeds.get(0).title);
        assertEquals(View.VISIBLE, home.recyclerView.getVisibility());
    }

    @Test
    public void menuOpensAFeedCategoryAndBackReturnsHome() {
        MainActivity activity = startApp();
        FeedsFragment home = homeFragment();
        shadowOf(activity).clickMenuItem(R.id.action_categories);
        CategoryListFragment menu = (CategoryListFragment) activity.getSupportFragmentManager().findFragmentByTag("menu");
        ListView list = menu.getView().findViewById(R.id.categoryList);
        // The visible categories, then the sweepstakes one.
        assertEquals(session().getVisibleCategories().size() + 1, list.getCount());
        assertEquals("Sweepstakes", menu.adapter.getCategory(list.getCount() - 1).name);
        assertEquals("RSS", menu.adapter.getCategory(0).name);

        // Position 0 is the RSS category; 60 ms of main-looper work run before the wait for stack
        // 500 and category 2.
        list.performItemClick(null, 0, 0);
        idleFor(60);
        waitFor(() -> activity.fragmentStack.stackId == 500 && !session().isLoading()
                && current(activity).feedAdapter.feeds.get(0).category.categoryId == 2);
        assertTrue(home.isHidden());

        activity.onBackPressed();
        assertEquals(100, activity.fragmentStack.stackId);
        assertSame(home, activity.fragmentStack.getCurrentFragment());
        assertFalse(home.isHidden());
        // Back also restores category 1 as the session's current category.
        assertEquals(1, session().getCurrentCategory().categoryId);
        // Back on the emptied category stack finds nothing to pop.
        activity.fragmentStack.stackId = 500;
        assertNull(activity.fragmentStack.onBackPressed());
    }

    @Test
    public void viewButtonsRedrawTheRowsAndFiltersReload() {
        startApp();
        FeedsFragment home = homeFragment();

        // Grid mode gives every feed row view type 1 and is stored both as a preference and on the
        // category.
        home.getView().findViewById(R.id.gridButton).performClick();
        assertTrue(home.recyclerView.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(1, home.recyclerView.getAdapter().getItemViewType(0));
        assertEquals(1, SRUtils.getPreferenceInt("view_type", -1));
        assertEquals(1, session().getCurrentCategory().layoutType);
        home.getView().findViewById(R.id.listButton).performClick();
        assertEquals(2, home.recyclerView.getAdapter().getItemViewType(0));
        // In list mode feed rows have type 2, and the position right after the last feed has type
        // 3.
        assertEquals(3, home.recyclerView.getAdapter().getItemViewType(home.feedAdapter.feeds.size()));

        home.videosFilterView.performClick();
        // The filter reloads the category, and every feed it returns is a video.
        waitFor(() -> !session().isLoading() && !home.feedAdapter.feeds.isEmpty());
        assertEquals(AppConstants.FeedFilter.FILTER_VIDEOS, session().getFilterType());
        for (Feed feed : home.feedAdapter.feeds) {
            assertTrue(feed.isVideo());
        }
        // The category keeps its list view through the reload.
        assertEquals(2, home.recyclerView.getAdapter().getItemViewType(0));
    }

    @Test
    public void pullToRefreshPutsNewFeedsOnTop() throws Exception {
        startApp();
        FeedsFragment home = homeFragment();
        SwipeRefreshLayout swipe = home.getView().findViewById(R.id.feedsSwipeLayout);
        // SwipeRefreshLayout keeps its refresh listener in a private field, which is read by
        // reflection so it can be called as the gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        // One new text post in category 1, newer than the 20 already shown.
        server.addPost(1, "text", "Just in: community spotlight of the day");
        // The pull gesture shows the spinner, then calls the listener.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> home.feedAdapter.feeds.size() == 21);
        assertEquals("Just in: community spotlight of the day", home.feedAdapter.feeds.get(0).title);
        // The new feed gets priority 0, ahead of the rest.
        assertEquals(0, session().getFeeds().get(0).priority);
        assertFalse(swipe.isRefreshing());

        // Paging after a refresh goes on from the oldest feed, not the new one.
        scrollToEnd(home);
        waitFor(() -> !session().isLoading() && home.feedAdapter.feeds.size() > 21);
        // 20 feeds, plus 8 older ones from the next page, plus the new one gives 29, so paging
        // carried on from the oldest feed.
        assertEquals(29, home.feedAdapter.feeds.size());
    }

    @Test
    public void scrollingToTheEndPagesUntilNoMoreAreAvailable() {
        startApp();
        FeedsFragment home = homeFragment();
        assertTrue(session().getCurrentCategory().moreAvailable);

        scrollToEnd(home);
        // Position 20, right after the 20 feeds, is the footer; its spinner shows while the next
        // page loads.
        FeedAdapter.FooterViewHolder footer = (FeedAdapter.FooterViewHolder) home.recyclerView.findViewHolderForAdapterPosition(20);
        assertEquals(View.VISIBLE, footer.itemView.findViewById(R.id.footerProgress).getVisibility());
        waitFor(() -> home.feedAdapter.feeds.size() == 28);
        // That page brings the list to 28, and the category then reports that no more are
        // available.
        assertFalse(session().getCurrentCategory().moreAvailable);
        // Priority follows position: index 27 has priority 27.
        assertEquals(27, session().getFeeds().get(27).priority);
        assertEquals(0, ShadowToast.shownToastCount());

        scrollToEnd(home);
        // Scrolling up 10 px and back down reaches the end again; after both reaches exactly one
        // toast, naming the category, has been shown.
        home.recyclerView.scrollBy(0, -10);
        scrollToEnd(home);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("No more feeds in Top Stories", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedRequestShowsTheRetryDialogWhoseRetryRepeatsIt() {
        startApp();
        FeedsFragment home = homeFragment();
        // With the server failing, the page request errors and the retry dialog appears.
        server.setFailing(true);
        scrollToEnd(home);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        server.setFailing(false);
        // The negative button repeats the same page request, which now succeeds and brings the
        // list to 28.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> home.feedAdapter.feeds.size() == 28);
    }

    @Test
    public void aMalformedAppDetailsAnswerCanBeRetried() throws Exception {
        // The server's JSON data is edited in place through reflection; without app.logo the app
        // details answer is malformed.
        Field data = StandInServer.class.getDeclaredField("data");
        data.setAccessible(true);
        JSONObject app = ((JSONObject) data.get(server)).getJSONObject("app");
        Object logo = app.remove("logo");
        // The activity is built directly rather than through startApp because start-up is meant to
        // fail here.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        // The logo is put back before the retry so the repeated request succeeds.
        app.put("logo", logo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> homeFragment().feedAdapter.feeds.size() == 20);
    }

    @Test
    public void offlineStartListsTheStoredMenuAndComingBackLoads() {
        // A stored menu of two categories, which an offline start reads instead of asking the
        // server.
        SRUtils.setPreference("offline_menu", "[{\"id\":24,\"categoryName\":\"Offline\",\"categoryColor\":\"#000000\","
                + "\"categoryType\":13,\"source\":\"\"},{\"id\":2,\"categoryName\":\"RSS\",\"categoryColor\":\"#000000\",\"categoryType\":1}]");
        setOnline(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        FeedsFragment home = homeFragment();
        assertEquals(View.VISIBLE, home.noInternetLayout.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_categories);
        CategoryListFragment menu = (CategoryListFragment) activity.getSupportFragmentManager().findFragmentByTag("menu");
        assertEquals(2, menu.adapter.getCount());
        // Offline, the first stored category can be chosen and the RSS one cannot.
        assertTrue(menu.adapter.isEnabled(0));
        assertFalse(menu.adapter.isEnabled(1));
        activity.onBackPressed();

        // Reconnecting loads the home feeds and hides the offline layout; losing the connection
        // again shows it at once.
        setOnline(true);
        waitFor(() -> home.feedAdapter.feeds.size() == 20);
        assertEquals(View.GONE, home.noInternetLayout.getVisibility());
        setOnline(false);
        assertEquals(View.VISIBLE, home.noInternetLayout.getVisibility());
    }

    @Test
    public void theUpdateBannerShowsAndItsTapOpensTheStore() {
        // The banner's text comes from these stored preferences.
        SRUtils.setPreference("new_version", "4.2.0");
        SRUtils.setPreference("new_version_message", "Version 4.2 is out");
        MainActivity activity = startApp();
        FeedsFragment home = homeFragment();
        waitFor(() -> home.messageLayout.getVisibility() == View.VISIBLE);
        TextView text = home.messageLayout.findViewById(R.id.messageLayoutText);
        assertEquals("Version 4.2 is out", text.getText().toString());

        // 1.5 s of main-looper time pass before the banner is tapped.
        idleFor(1500);
        text.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The tap opens the store page for the app's package and hides the banner.
        assertEquals("market://details?id=com.sr.feedsapp.allclash", intent.getDataString());
        assertEquals(View.GONE, home.messageLayout.getVisibility());
    }

    @Test
    public void exclusiveSectionSwitchesTabsAndKeepsTheChoice() {
        MainActivity activity = startApp();
        activity.exclusiveBubble.performClick();
        waitFor(() -> activity.fragmentStack.stackId == 300 && !session().isLoading()
                && current(activity).feedAdapter.feeds.get(0).category.categoryId == 30);
        // Entering the exclusive section hides the bubble; the section shows two tabs.
        assertEquals(View.GONE, activity.exclusiveBubble.getVisibility());
        TabLayout tabs = current(activity).getView().findViewById(R.id.tabLayout);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());

        tabs.getTabAt(1).select();
        waitFor(() -> !session().isLoading() && current(activity).feedAdapter.feeds.get(0).category.categoryId == 31);
        // The chosen tab's category id is stored as a preference.
        assertEquals(31, SRUtils.getPreferenceInt("exclusive_cat_selected", -1));

        activity.onBackPressed();
        assertEquals(100, activity.fragmentStack.stackId);
        // Reopening category 30 lands on 31, the stored choice.
        activity.openCategory(category(30));
        waitFor(() -> activity.fragmentStack.stackId == 300 && !session().isLoading()
                && current(activity).feedAdapter.feeds.get(0).category.categoryId == 31);
    }

    @Test
    public void adsGoThroughTheStandInAndTheBannerShowsOnFeedScreensOnly() {
        MainActivity activity = startApp();
        FeedsFragment home = homeFragment();
        View banner = activity.findViewById(R.id.layout_adview_banner);
        assertTrue(home.recyclerView.getAdapter() instanceof MoPubRecyclerAdapter);
        // The ad adapter wraps the feed adapter and has the same item count, so no ad rows are
        // inserted.
        assertEquals(home.feedAdapter.getItemCount(), home.recyclerView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, banner.getVisibility());

        activity.openCategory(category(20));
        // Category 20's screen hides the banner, and back shows it again.
        assertEquals(View.GONE, banner.getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
