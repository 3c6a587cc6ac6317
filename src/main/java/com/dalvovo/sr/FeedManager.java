/*
 * Runs the app's feed loading as a state machine: authenticate, fetch the publisher's category
 * menu, then fetch paged feed lists per category, plus search and a favorites store kept as JSON
 * in preferences. Control passes from authenticateApp() through AuthenticateAppTask to
 * loadAppDetails(), whose response calls loadCategoryFeeds(), then fetchFeeds(), and finally
 * sortFeeds() and onFeedsReady(). Each phase records its step, so retryRequest() and
 * onConnectivityChanged() can replay the phase that last started. The loadingFeeds and loadingMore
 * flags gate re-entry through isLoading(). Listeners stored under getCurrentListKey() receive
 * progress, readiness, sort and retry notices.
 */
package com.dalvovo.sr;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalvovo.appname.OnFeedActionListener;
import com.dalvovo.appname.sweepstakes.Sweepstakes;
import com.dalvovo.appname.sweepstakes.SweepstakesActivity;
import com.dalvovo.sr.entities.Category;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.entities.Publisher;
import com.dalvovo.sr.utils.Logger;
import com.dalvovo.sr.utils.SRUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feed manager of the app.
 * <p>
 * Authenticates the app, loads the publisher details, the news feeds of the current category and the search results,
 * and notifies the registered listeners. It also keeps the favorites in the preferences.
 */
public final class FeedManager implements AppConstants, ConnectivityListener {
    /**
     * Values held in step. Each names the phase started last, and retryRequest() switches on it to
     * replay that phase. STEP_READY is set by sortFeeds() and by the search response.
     * loadNewFeeds() goes ahead only from STEP_READY or STEP_ADDED_HEAD.
     */
    private static final int STEP_AUTHENTICATE = 1;
    private static final int STEP_DETAILS = 2;
    private static final int STEP_FEEDS = 3;
    private static final int STEP_READY = 10;
    private static final int STEP_ADDED_HEAD = 20;
    private static final int STEP_ADDED_TAIL = 30;
    private static final int STEP_SEARCHING = 40;
    private static final int STEP_SEARCH_MORE = 50;
    public static final Logger LOG = new Logger("SRFeedManager");
    /**
     * Positions in publisher.categories of every exclusive category, appended and then sorted
     * ascending by the app-details response.
     */
    public ArrayList<Integer> exclusiveCategoryIndices;
    /**
     * Read only by loadNewFeeds(), which fetches newer feeds only while this is true.
     */
    public boolean canLoadNew;
    /**
     * Set when a details, feed or search request starts. Together with loadingMore it makes
     * isLoading() true, which stops loadAppDetails() and loadCategoryFeeds() from queueing a
     * second request.
     */
    public boolean loadingFeeds;
    /**
     * Direction of a paged load. True prepends newer feeds and sends newer=1; false appends older
     * feeds using the stored lastDate cursor.
     */
    public boolean loadingNew;
    /**
     * True for paged loads (newer, older, more search results). fetchFeeds() then skips the
     * cached-list shortcut and the progress display, and the response is staged in newFeeds
     * instead of the category list.
     */
    public boolean loadingMore;
    /**
     * Set when a details, feed or authentication request fails, and cleared by onFeedsReady()
     * after a successful feed load.
     */
    public boolean retryPending;
    /**
     * In-memory favorites, newest first, replaced wholesale by readFavorites() and written back to
     * the "favorites" preference on every add or remove.
     */
    public ArrayList<Feed> favorites;
    /**
     * Results of the first search page. A new search clears the list, and later pages go to
     * newFeeds instead.
     */
    public ArrayList<Feed> searchResults;

    /**
     * Index of the last basic category opened through selectCategory(). Selecting that index again
     * returns early; -1 means none yet.
     */
    public int lastSourceCatIndex;
    /**
     * Position of the current category in publisher.categories. getFeeds(), getCurrentCategory(),
     * getCurrentListKey() and every request URL read it.
     */
    public int categoryIndex;
    /**
     * -1 until the first setStep(). retryRequest() has no case for -1, so a retry before any phase
     * starts does nothing.
     */
    public int step = -1;
    /**
     * Feeds of each category, keyed by category index
     */
    public SparseArray<ArrayList<Feed>> feedsByCategory;
    /**
     * The most recent feeds that should be added to top or tail of "feeds" array
     */
    public ArrayList<Feed> newFeeds;
    /**
     * Filled by addListener(). SparseArray.put replaces an existing entry, so registering twice
     * under the same key keeps only the later listener.
     */
    public SparseArray<BaseCallbacks> listenersByKey;
    /**
     * Extra listener told ready() in onFeedsReady() before the current category's listener; it may
     * be null.
     */
    public BaseCallbacks feedListener;
    /**
     * Receives search progress and errors. fetchSearchResults() calls it without a null check, so
     * it must be set before any search.
     */
    public OnFeedActionListener searchView;
    /**
     * Built from the "source" object of a sweepstakes category when the app details are parsed.
     */
    public Sweepstakes sweepstakes;
    /**
     * Snapshot copy of the favorites list, taken in the constructor through setSavedFeeds().
     */
    public ArrayList<Feed> savedFeeds;
    /**
     * Created lazily by the feed response, which marks the loaded category index false.
     */
    public SparseBooleanArray reloadFlags;
    /**
     * When true, the next fetchFeeds() switches categoryIndex to the first exclusive category once
     * the publisher has categories, then clears itself.
     */
    public boolean needsExclusiveSelect;
    public boolean sweepstakesStarted;

    /**
     * Null until the first app-details response, and replaced by each later one. Most category
     * lookups assume it is set once categories exist.
     */
    public Publisher publisher;

    /**
     * Last query passed to searchFeeds() or searchMoreFeeds(); retryRequest() replays it.
     */
    private String searchQuery;

    /**
     * Search paging cursor: the timestamp of the last result of the previous search page, sent as
     * lastDate.
     */
    private String searchLastDate;
    /**
     * Key given to the most recent addListener() call. showRetryRequest() uses it when exactly one
     * listener is registered.
     */
    private int listenerCategoryId;
    /**
     * Category id to switch to once the menu or feeds arrive; -1 means nothing pending.
     */
    private int pendingCategoryId = -1;
    private ArrayList<Category> visibleCategories;
    /**
     * Set only by a successful AuthenticateAppTask. Until then loadAppDetails() and
     * loadCategoryFeeds() return without doing anything.
     */
    private boolean authenticated;
    /**
     * Copied from the search response's "moreAvailable", handed to searchView, then reset to
     * false.
     */
    private boolean searchHasMore;

    /**
     * Package-private. Registers for connectivity changes, then loads the stored favorites.
     * readFavorites() must run before setSavedFeeds(), because the copy is taken from favorites.
     */
    FeedManager() {
        LOG.logInfo("SRFeedManager()");

        feedsByCategory = new SparseArray<ArrayList<Feed>>();
        newFeeds = new ArrayList<Feed>();
        searchResults = new ArrayList<Feed>();
        listenersByKey = new SparseArray<BaseCallbacks>();
        categoryIndex = 0;
        lastSourceCatIndex = -1;
        retryPending = false;
        exclusiveCategoryIndices = new ArrayList<Integer>();
        authenticated = false;
        searchHasMore = false;

        DalvoVo.addListener(this);
        readFavorites();
        setSavedFeeds(favorites);
    }

    /**
     * Returns the feeds of the current category, creating the list if needed.
     */
    public final ArrayList<Feed> getFeeds() {
        // The new empty list is stored in the map, so items added through the returned reference
        // stay with the category.
        if (feedsByCategory.get(categoryIndex) == null) {
            feedsByCategory.put(categoryIndex, new ArrayList<Feed>());
        }
        return feedsByCategory.get(categoryIndex);
    }

    /**
     * Dereferences publisher, so callers check publisher for null first.
     */
    private int getCategoryCount() {
        return publisher.categories.size();
    }

    /**
     * Null when there is no publisher or it has no categories, because getCategory() guards that.
     * Many callers dereference the result directly and so rely on the menu having loaded.
     */
    public final Category getCurrentCategory() {
        return getCategory(categoryIndex);
    }

    /**
     * Key of the listener of the current category: 300 for exclusive, 100 for the first category, else the category id.
     */
    private int getCurrentListKey() {
        // Listeners must be registered under these keys: 300 for the exclusive category, 100 for the
        // category at position 0, and the category id for any other category. Otherwise lookups
        // for the current category find nothing.
        return getCurrentCategory().isExclusive() ? 300 : (getCurrentCategory().position == 0 ? 100
                : getCurrentCategory().categoryId);
    }

    /**
     * Registers the listener for the given category id.
     */
    public final void addListener(BaseCallbacks callbacks, int categoryId) {
        // The id is also remembered as listenerCategoryId, so that with a single registration
        // showRetryRequest() finds this listener even when its key is not the current list key.
        LOG.logInfo("addFeedManagerListener() catId: " + categoryId);
        listenerCategoryId = categoryId;
        listenersByKey.put(categoryId, callbacks);
    }

    /**
     * True only for a basic category whose last non-newer response reported moreAvailable. The
     * publisher check comes before getCurrentCategory() is dereferenced.
     */
    public final boolean canLoadMore() {
        return isNetworkOnline() && publisher != null && getCurrentCategory().isBasic()
                && getCurrentCategory().moreAvailable;
    }

    public static boolean isNetworkOnline() {
        return DalvoVo.isConnected();
    }

    /**
     * Only the authentication and details phases replay automatically when the network returns. A
     * failed feed or search request waits for an explicit retryRequest().
     */
    @Override
    public final void onConnectivityChanged(boolean connected) {
        LOG.logInfo("updateIsOnline()");
        switch (step) {
            // STEP_AUTHENTICATE falls through into the STEP_DETAILS block, so both retry on
            // reconnect.
            case FeedManager.STEP_AUTHENTICATE:
            case FeedManager.STEP_DETAILS: {
                if (connected) {
                    retryRequest();
                }
            }
        }
    }

    /**
     * First app request.
     * <p/>
     * Authenticates the app against the server. If the network is offline, the request is retried when the
     * connectivity comes back.
     */
    public final void authenticateApp() {
        LOG.logInfo("authenticateApp()");
        // The step is recorded even when offline, so a later connectivity change can call
        // retryRequest() and start authentication then.
        setStep(STEP_AUTHENTICATE);
        if (isNetworkOnline()) {
            LOG.logInfo("authenticateApp() - Authenticating: https://api.feedhub.example/v2.1/appAuthenticate");
            new AuthenticateAppTask().execute();
        }
    }

    private void setStep(int step) {
        LOG.logInfo("setStep() - " + step);
        this.step = step;
    }

    /**
     * A pending id is applied after the app details load, but only when it names a basic category.
     * Otherwise it is tried again after the next feed response.
     */
    public final void setPendingCategoryId(int categoryId) {
        LOG.logInfo("setPendingCategoryId() - " + categoryId);
        this.pendingCategoryId = categoryId;
    }

    /**
     * Linear scan returning the position of the first category with this id. For example, with ids
     * 5, 9 and 12, id 9 gives 1. It returns -1 when there is no publisher, the id is negative or
     * nothing matches.
     */
    public final int getCategoryIndex(int categoryId) {
        LOG.logInfo("getIndexFromCatId() - categoryId: " + categoryId);
        if (publisher == null || categoryId < 0) {
            return -1;
        }
        for (int i = 0; i < getCategoryCount(); i++) {
            if (publisher.getCategory(i).categoryId == categoryId) {
                return i >= getCategoryCount() ? 0 : i;
            }
        }
        return -1;
    }

    /**
     * Asks the listener of the current category to refresh its notifications.
     */
    private void refreshNotifications() {
        LOG.logInfo("refreshNotifications() category: " + getCurrentCategory().name);
        // Does nothing when no listener is registered under the current key.
        if (listenersByKey.get(getCurrentListKey()) != null) {
            listenersByKey.get(getCurrentListKey()).refreshNotifications();
        }
    }

    //==================================================================================================================
    // App details
    //==================================================================================================================

    public final void loadAppDetails() {
        final String sUrl = "https://api.feedhub.example/v3/appDetails/YOUR_APP_ID";
        LOG.logInfo("GetAppDetails() - url: " + sUrl);

        // Returns quietly offline, while another load is running, or before authentication. The
        // step is left unchanged, so a later retry replays whichever phase was recorded before.
        if (!isNetworkOnline() || isLoading() || !authenticated) {
            return;
        }
        // The flag is set before the request is queued, so a second call arriving before the
        // response is blocked by isLoading().
        loadingFeeds = true;
        setStep(STEP_DETAILS);

        Request<JSONObject> m = new JsonObjectRequest(sUrl, new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(JSONObject object) {
                LOG.logInfo("[GetAppDetails] onResponse() " + object.toString());

                boolean hasOffline = false;
                try {
                    JSONArray categories;

                    // A fresh Publisher replaces the previous one. Each category's position is its
                    // index in the response array.
                    publisher = new Publisher();
                    publisher.name = object.getString("name");
                    publisher.logoUrl = object.getString("logo");
                    publisher.categories.clear();

                    // The field is read as text and parsed again into an array. The same text is
                    // what gets stored as the offline menu.
                    categories = new JSONArray(object.getString("categories"));
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject categoryObj = categories.getJSONObject(i);
                        Category category;

                        category = new Category();
                        category.name = categoryObj.getString("categoryName");
                        category.color = categoryObj.getString("categoryColor");
                        category.position = i;

                        // categoryType and separator are optional. When absent, the Category keeps
                        // its own defaults.
                        if (categoryObj.has("categoryType")) {
                            category.type = categoryObj.getInt("categoryType");
                        }
                        category.categoryId = categoryObj.getInt("id");
                        if (categoryObj.has("separator")) {
                            category.feedCount = categoryObj.getInt("separator");
                        }
                        // The shape of "source" depends on the type: a plain string for internal,
                        // external and FAQ categories; an object with content and title for static
                        // text; an object that builds Sweepstakes for the sweepstakes type.
                        if (category.isInternal() || category.isExternal() || category.isFaq()) {
                            category.source = categoryObj.getString("source");
                        }
                        if (category.isStaticText()) {
                            category.source = categoryObj.getJSONObject("source").getString("content");
                            category.slug = categoryObj.getJSONObject("source").getString("title");
                            LOG.logVerbose("ABOUT - Title: " + category.slug + " Content: " + category.source);
                        }
                        if (category.isSweepstakes()) {
                            sweepstakes = new Sweepstakes(categoryObj.getJSONObject("source"));
                        }
                        // Only offline categories start enabled.
                        category.enabled = category.isOffline();
                        publisher.categories.add(category);
                        if (category.isOffline()) {
                            hasOffline = true;
                        }
                        LOG.logVerbose("[" + i + "] " + category.type + " : " + category.categoryId + " : "
                                + category.name);
                    }
                    // The offline menu is stored only when one category is the Offline one. It
                    // holds the raw categories array, which getOfflineMenuCategories() parses
                    // again.
                    if (hasOffline) {
                        // Save offline menu
                        LOG.logVerbose("saveOfflineMenu() JSON: " + categories.toString());
                        SRUtils.setPreference("offline_menu", categories.toString());
                    }
                } catch (JSONException ignored) {
                    // A parse failure clears loadingFeeds and shows the retry widget. The step
                    // stays STEP_DETAILS, so retrying requests the details again.
                    final String error = "[GetAppDetails] JSONException: " + ignored.getMessage();
                    LOG.logDebug(error);
                    loadingFeeds = false;
                    showRetryRequest();

                    return;
                }
                // Every registered listener gets initMenu(), whatever its key, because the whole
                // menu has changed.
                LOG.logInfo("initMenu() " + getCurrentCategory().name);

                LOG.logVerbose("currentId: " + getCurrentListKey());
                for (int i = 0; i < listenersByKey.size(); i++) {
                    int key = listenersByKey.keyAt(i);
                    listenersByKey.get(key).initMenu();
                }

                // A pending id that maps to a non-basic category, or to none, is left set here.
                // The feed response then evaluates it again.
                if (pendingCategoryId != -1) {
                    LOG.logVerbose("[GetAppDetails] Evaluating pendingCategoryId");
                    int index = getCategoryIndex(pendingCategoryId);
                    if (index >= 0 && publisher.getCategory(index).isBasic()) {
                        LOG.logVerbose("[GetAppDetails] Switching to pendingIndex: " + index);
                        pendingCategoryId = -1;
                        categoryIndex = index;
                    }
                }
                LOG.logInfo("organizeExclusiveCategories()");
                // The list is appended to on every details response; sorting keeps the indices in
                // ascending order.
                for (int i = 0; i < publisher.categories.size(); i++) {
                    if (publisher.getCategory(i).isExclusive()) {
                        exclusiveCategoryIndices.add(i);
                    }
                }
                Collections.sort(exclusiveCategoryIndices);

                // loadingFeeds must be cleared before loadCategoryFeeds(), because that method
                // returns early while isLoading() is true.
                loadingFeeds = false;
                // Continues straight into the feed load for the current category, which may just
                // have been switched to the pending one.
                loadCategoryFeeds();
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                LOG.logDebug("[GetAppDetails] onErrorResponse() " + error.getMessage());
                // A network failure keeps STEP_DETAILS, so either retryRequest() or a reconnect
                // repeats this request.
                loadingFeeds = false;
                retryPending = true;
                showRetryRequest();
            }
        }) {
            @Override
            public final Map<String, String> getHeaders() throws AuthFailureError {
                LOG.logInfo("[GetAppDetails] getHeaders()");
                // Headers come from DalvoVo.getHeaders() each time Volley sends the request.
                return DalvoVo.getHeaders();
            }

            @Override
            protected final Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Volley calls this on its network thread. A 401 clears loadingFeeds there, and
                // the response is still handed to the default JSON parsing.
                if (response != null && response.data != null) {
                    LOG.logVerbose("[GetAppDetails] parseNetworkResponse() StatusCode: " + response.statusCode);

                    switch (response.statusCode) {
                        case 401:
                            loadingFeeds = false;
                            break;
                    }
                }
                return super.parseNetworkResponse(response);
            }
        };
        // Volley adds the current timeout times the multiplier on each retry. With 1.0 the timeout
        // doubles: 30 s, 60 s, 120 s, 240 s and 480 s across the first try and four retries.
        m.setRetryPolicy(new DefaultRetryPolicy(30000, 4, 1.f));

        DalvoVo.getInstance();
        DalvoVo.addToRequestQueue(m);
    }

    /**
     * Only checks that some value is stored; the menu is not parsed here.
     */
    public static boolean hasOfflineMenu() {
        return null != SRUtils.getPreferenceString("offline_menu", null);
    }

    public static ArrayList<Category> getOfflineMenuCategories() {
        LOG.logInfo("getOfflineMenuCategories()");

        // Reparses the raw array saved by the details response, using the same field rules but
        // building no Sweepstakes object. It returns null when nothing usable is stored or any
        // entry fails to parse, so callers never get a partial list.
        String data = SRUtils.getPreferenceString("offline_menu", null);
        if (!SRUtils.isNotBlank(data)) {
            return null;
        }
        ArrayList<Category> categories = new ArrayList<Category>();
        try {
            final JSONArray jsonaCategories = new JSONArray(data);
            for (int i = 0; i < jsonaCategories.length(); i++) {
                JSONObject categoryObj = jsonaCategories.getJSONObject(i);
                Category category;

                category = new Category();
                category.name = categoryObj.getString("categoryName");
                category.color = categoryObj.getString("categoryColor");
                category.position = i;

                if (categoryObj.has("categoryType")) {
                    category.type = categoryObj.getInt("categoryType");
                }
                category.categoryId = categoryObj.getInt("id");
                if (categoryObj.has("separator")) {
                    category.feedCount = categoryObj.getInt("separator");
                }
                if (category.isInternal() || category.isExternal() || category.isFaq()) {
                    category.source = categoryObj.getString("source");
                }
                if (category.isStaticText()) {
                    category.source = categoryObj.getJSONObject("source").getString("content");
                    category.slug = categoryObj.getJSONObject("source").getString("title");
                }
                category.enabled = category.isOffline();
                categories.add(category);
            }
        } catch (JSONException ignored) {
            return null;
        }
        return categories;
    }

    //==================================================================================================================
    // Sweepstakes
    //==================================================================================================================

    public static void reserved() {
    }

    /**
     * Opens the sweepstakes screen from the current screen context.
     */
    public static void showSweepstakes() {
        LOG.logInfo("showSweepstakes()");
        // Starts the activity from SRUtils.getContext().
        SRUtils.getContext().startActivity(new Intent(SRUtils.getContext(), SweepstakesActivity.class));
    }

    /**
     * Marks that a contest began while no session was alive to show its notification.
     */
    public final void flagSweepstakesStart() {
        LOG.logInfo("flagSweepstakesStart()");
        sweepstakesStarted = true;
    }

    /**
     * Returns false unconditionally; the sweepstakes field is not consulted.
     */
    public static boolean isSweepstakesRunning() {
        LOG.logInfo("isSweepstakesRunning()");
        LOG.logInfo("isSweepstakesRunning() - false");
        return false;
    }

    //==================================================================================================================
    // News feeds loader
    //==================================================================================================================

    /**
     * Main loader for the news feeds of the current category. Loads the app details first when they are missing.
     */
    public final void loadCategoryFeeds() {
        LOG.logInfo("loadCategoryFeeds() - catIndex: " + categoryIndex);

        // Same gate as loadAppDetails(): offline, busy or not yet authenticated means no request
        // and no step change.
        if (!isNetworkOnline() || isLoading() || !authenticated) {
            return;
        }
        // Clears the current category's sortOrder and refreshes its notifications, but only when
        // categoryIndex lies inside the menu.
        if (publisher != null && categoryIndex >= 0 && categoryIndex < getCategoryCount()) {
            publisher.getCategory(categoryIndex).sortOrder = 0;
            refreshNotifications();
        }
        // With no menu yet, the details are loaded first; their response calls back into this
        // method once categories exist.
        if (publisher == null || getCategoryCount() == 0) {
            loadAppDetails();
        } else {
            fetchFeeds();
        }
    }

    /**
     * Sets the currently used category when user selects some menu item.
     */
    public final void selectCategory(int index) {
        LOG.logInfo("selectCategory() - " + index + " catIndex: " + categoryIndex);

        // Without a menu the requested index is dropped and the details are loaded instead.
        if (publisher == null || getCategoryCount() == 0) {
            LOG.logVerbose("Not properly initialized");
            loadAppDetails();
            return;
        }
        if (index < 0 || index >= getCategoryCount()) {
            LOG.logVerbose("Index out of bounds");
            return;
        }
        // Reselecting the current category while sortOrder is positive and paging is possible
        // reloads it. With a cached list, fetchFeeds() only re-sorts and notifies, so no request
        // is sent.
        if (publisher != null && categoryIndex == index && publisher.getCategory(categoryIndex).sortOrder > 0
                && canLoadMore()) {
            LOG.logVerbose("On same category when new content arrives, reload and go to top");
            loadCategoryFeeds();
            return;
        }
        // Reselecting the last opened basic category, or selecting anything while a load runs or
        // offline, changes nothing.
        if (loadingFeeds || !isNetworkOnline() || lastSourceCatIndex == index) {
            LOG.logVerbose("Same category - loadingFeeds: " + loadingFeeds);
            return;
        }
        LOG.logInfo("stopScroll() " + getCurrentCategory().name);
        // The key must be computed while categoryIndex still points at the old category, so the
        // old list is the one hidden.
        if (listenersByKey.get(getCurrentListKey()) != null) {
            ((ActivityCallbacks) listenersByKey.get(getCurrentListKey())).onHide();
        }
        categoryIndex = index;
        Category category = publisher.getCategory(categoryIndex);

        LOG.logInfo("setCatIndex() " + getCurrentCategory().name);
        LOG.logInfo("category " + index + ": " + getCurrentCategory().name + " in " + publisher.getCategoriesLabel());

        Bundle params = new Bundle();
        // Category type is used as an index into sourceLabels, so a type outside its range throws
        // here.
        params.putInt("CategoryID", getCurrentCategory().categoryId);
        params.putString("CategoryName", getCurrentCategory().name);
        params.putString("CategoryType", sourceLabels[getCurrentCategory().type]);
        SRUtils.logEvent("Select Category", params);

        if (category != null) {
            // type 14: sweepstakes category
            if (category.type == 14) {
                // Sweepstakes categories open the sweepstakes screen through the listener and load
                // no feeds.
                LOG.logInfo("openSweepstakes() " + getCurrentCategory().name);
                if (listenersByKey != null && listenersByKey.get(getCurrentListKey()) != null) {
                    listenersByKey.get(getCurrentListKey()).openSweepstakes();
                }
            } else if (category.isBasic()) {
                // Only basic categories update lastSourceCatIndex and allow a newer-feeds fetch.
                // Other categories can be selected again without the early return above.
                lastSourceCatIndex = categoryIndex;
                LOG.logVerbose("Set lastSourceCat = " + lastSourceCatIndex);
                canLoadNew = true;

                loadCategoryFeeds();
            }
            // Non-basic categories get their sortOrder cleared and the list shown again through
            // cancelLoadNew(), since they never reach the feed loader.
            if (publisher != null && !publisher.getCategory(categoryIndex).isBasic()) {
                publisher.getCategory(categoryIndex).sortOrder = 0;
                cancelLoadNew();
                refreshNotifications();
            }
        }
    }

    /**
     * Fetches the feeds newer than the newest one in the current list.
     */
    public final void loadNewFeeds() {
        LOG.logInfo("loadNewFeeds() canLoadNew: " + canLoadNew + " step: " + step);

        // Offline, the list is shown again and no request starts.
        if (!isNetworkOnline()) {
            cancelLoadNew();
        } else if (step != STEP_READY && step != STEP_ADDED_HEAD) {
            // From any other phase, the unfinished phase is replayed instead. For example, from
            // STEP_ADDED_TAIL this calls loadMoreFeeds().
            retryRequest();
        } else {
            // Both flags are raised before the one-shot check, so the fetch below builds a newer=1
            // URL.
            loadingMore = true;
            loadingNew = true;

            Bundle params = new Bundle();
            params.putInt("CategoryID", getCurrentCategory().categoryId);
            // The first feed supplies the cursor, so the current category list must be non-empty
            // when this runs.
            params.putString("Date", getFeeds().get(0).getTimestampSeconds());
            SRUtils.logEvent("Load New Feeds", params);

            // Set before fetching, so a failure leaves STEP_ADDED_HEAD and a retry calls this
            // method again, which passes its own step check.
            setStep(STEP_ADDED_HEAD);
            // canLoadNew is a one-shot flag. It is consumed here and set again by
            // selectCategory() and retryRequest().
            if (canLoadNew) {
                // Clearing newFeeds first means sortFeeds() merges only this response.
                canLoadNew = false;
                newFeeds.clear();
                fetchFeeds();
            } else {
                cancelLoadNew();
            }
        }
    }

    /**
     * Fetches the feeds older than the oldest one in the current list.
     */
    public final void loadMoreFeeds() {
        LOG.logInfo("loadMoreFeeds()");

        // Offline, nothing happens and the step is left unchanged.
        if (isNetworkOnline()) {
            loadingMore = true;
            loadingNew = false;

            Bundle params = new Bundle();
            params.putInt("CategoryID", getCurrentCategory().categoryId);
            // lastDate is the paging cursor. It holds the timestamp of the last feed of the
            // previous response.
            params.putString("LastDate", getCurrentCategory().lastDate);
            SRUtils.logEvent("Load More Feeds", params);

            // Recorded before fetching, so a failed page is replayed by retryRequest() through
            // loadMoreFeeds().
            setStep(STEP_ADDED_TAIL);
            newFeeds.clear();
            fetchFeeds();
        }
    }

    /**
     * Requests the feeds of the current category, or only sorts them when they are already loaded.
     */
    private void fetchFeeds() {
        LOG.logInfo("GetFeeds()");

        // A paged load keeps its own step, so retryRequest() repeats the page that failed.
        if (!loadingMore) {
            setStep(STEP_FEEDS);
        }
        loadingFeeds = true;

        // A plain load of a category whose list is already filled only re-sorts and notifies; no
        // request is sent. A category is therefore fetched over the network only while its list is
        // empty.
        if (!loadingMore) {
            if (!getFeeds().isEmpty()) {
                loadingFeeds = false;
                sortFeeds();
                onFeedsReady();
                return;
            }
            // The progress display appears only for a first load, not for paged loads.
            showProgress();
        }
        // A pending exclusive selection switches to the first exclusive category before the URL is
        // built, so this request loads that category.
        if (needsExclusiveSelect && isPublisherReady()) {
            // Takes the lowest-positioned exclusive category.
            for (int i = 0; i < publisher.categories.size(); i++) {
                if (publisher.getCategory(i).isExclusive()) {
                    categoryIndex = i;
                    needsExclusiveSelect = false;
                    break;
                }
            }
        }
        // num=20 is the page size. For example, category id 42 with the images filter, loading
        // older feeds, gives 42?num=20&filter=image&lastDate= followed by the stored cursor.
        String sUrl = String.format("https://api.feedhub.example/v3/feeds/%s?num=20",
                publisher.getCategory(categoryIndex).categoryId);
        // FILTER_ALL, which getFilterType() also returns when the category has no filter, adds no
        // parameter.
        switch (getFilterType()) {
            case FILTER_IMAGES:
                sUrl += "&filter=image";
                break;
            case FILTER_VIDEOS:
                sUrl += "&filter=video";
                break;
        }
        // For newer pages the cursor is the timestamp of the first feed in the list, plus newer=1.
        // For older pages it is the stored lastDate cursor.
        if (loadingMore) {
            // Newer pages read the first feed of the list, so a newer-feeds load on an empty list
            // throws here.
            sUrl += "&lastDate=" + (loadingNew ? getFeeds().get(0).getTimestampSeconds()
                    : publisher.getCategory(categoryIndex).lastDate);
            if (loadingNew) {
                sUrl += "&newer=1";
                LOG.logInfo("GetFeeds() NEW: " + sUrl);
            } else {
                LOG.logInfo("GetFeeds() MORE: " + sUrl);
            }
        }
        LOG.logInfo("GetFeeds() Loading feeds from: " + sUrl);

        Request<JSONObject> m = new JsonObjectRequest(sUrl, new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(JSONObject response) {
                LOG.logInfo("[GetFeeds] onResponse() " + response.toString());

                final String propId = "posts";
                final String loadedDateStr = "publishedDate";

                try {
                    // "moreAvailable" is stored on the category, which canLoadMore()
                    // reads. A newer-feeds page says nothing about older pages, so it leaves the
                    // flag alone.
                    if (!loadingNew) {
                        getCurrentCategory().moreAvailable = response.getBoolean("moreAvailable");
                    }

                    // sourceType, content, title, url and publishedDate are required. A missing
                    // one aborts the rest of the response with a JSONException, and feeds already
                    // added to the category list stay there.
                    JSONArray jsonaFeeds = response.getJSONArray(propId);
                    for (int i = 0; i < jsonaFeeds.length(); i++) {
                        Feed feed = new Feed();

                        JSONObject feedObj = jsonaFeeds.getJSONObject(i);
                        // entryId and id are optional and fill guid and extra.
                        if (feedObj.has("entryId")) {
                            feed.guid = feedObj.getString("entryId");
                        }
                        if (feedObj.has("id")) {
                            feed.extra = feedObj.getString("id");
                        }

                        feed.setSocialNetwork(feedObj.getString("sourceType"));
                        feed.content = feedObj.getString("content");
                        feed.title = feedObj.getString("title");
                        feed.link = feedObj.getString("url");

                        feed.setPublishDate(feedObj.getString(loadedDateStr));
                        if (feedObj.has("author")) {
                            feed.author = feedObj.getString("author");
                        }
                        if (feedObj.has("imgUrl")) {
                            String str = feedObj.getString("imgUrl");
                            if (SRUtils.isNotBlank(str)) {
                                feed.addImage(str);
                            }
                        }
                        // Each feed points at the live Category object of the current index.
                        feed.category = publisher.getCategory(categoryIndex);

                        if (feedObj.has("type")) {
                            // Media adjustments run only when "type" is present. The .gif check on
                            // the first image comes before the Twitter and Facebook cases below.
                            feed.setMediaType(feedObj.getString("type"));

                            if (feed.isVideo()) {
                                feed.setSource(feedObj.getString("videoUrl"));
                            }

                            if (feed.hasImages() && feed.getImage(0).contains(".gif")) {
                                // gif image
                                feed.mediaType = 2;
                            }

                            if (feed.isTwitter() && feed.isGif()) {
                                feed.setSource(feedObj.getString("videoUrl"));
                            }

                            if (feed.isFacebook()) {
                                if (feed.isVideo()) {
                                    // For Facebook videos, source is the videoUrl set just above.
                                    if (feed.source.contains(".swf")) {
                                        // flash video
                                        feed.mediaType = 1;
                                    }
                                } else if (feed.isGif()) {
                                    // A Facebook gif whose first image is a safe_image URL gets
                                    // the post link as its primary image.
                                    if (feed.getImage(0).contains("safe_image")) {
                                        LOG.logInfo("Feed, FB, Gif, safe_image url: " + feed.getImage(0));
                                        feed.setPrimaryImage(feed.link);
                                        LOG.logInfo("Feed, FB, Gif, new url: " + feed.getImage(0));
                                    }
                                }
                            }
                        }

                        // Filter mismatches are only logged; the feed is still kept.
                        switch (getFilterType()) {
                            case FILTER_IMAGES:
                                if (feed.isVideo()) {
                                    LOG.logError("Warning! Video feed found in images filter");
                                }
                                break;
                            case FILTER_VIDEOS:
                                if (!feed.isVideo()) {
                                    LOG.logError("Warning! Not video feed found in video filter");
                                }
                                break;
                        }
                        // Paged results are staged in newFeeds and merged by sortFeeds(). A plain
                        // load appends straight to the category list.
                        if (loadingMore) {
                            newFeeds.add(feed);
                        } else {
                            // Before the first feed of a plain load goes into an empty list, the
                            // listener's onBackPressed() is called (logged as a scroll to top).
                            // The cast requires that listener to implement ActivityCallbacks.
                            if (getFeeds().isEmpty()) {
                                LOG.logInfo("scrollToTop() " + getCurrentCategory().name);
                                if (listenersByKey.get(getCurrentListKey()) != null) {
                                    ((ActivityCallbacks) listenersByKey.get(getCurrentListKey())).onBackPressed();
                                }
                            }
                            getFeeds().add(feed);
                        }
                        // The last feed of every response but a newer-feeds page sets the cursor
                        // that the next "load more" request reads.
                        if (i == jsonaFeeds.length() - 1 && !(loadingMore && loadingNew)) {
                            publisher.getCategory(categoryIndex).lastDate = String.valueOf(feed.getTimestampSeconds());
                            LOG.logInfo("[GetFeeds] LAST DATE: "
                                    + publisher.getCategory(categoryIndex).lastDate);
                        }
                    }
                    // The loaded category no longer needs a reload
                    if (reloadFlags == null) {
                        reloadFlags = new SparseBooleanArray();
                    }
                    // A negative index is only logged; no flag is stored for it.
                    if (categoryIndex >= 0) {
                        reloadFlags.put(categoryIndex, false);
                    } else {
                        LOG.logError("setCategoryNeedsReload() - Warning! invalid catId value: " + categoryIndex);
                    }
                    // Sorting comes before onFeedsReady(), so listeners that react to ready()
                    // already see the merged list and its priorities.
                    sortFeeds();

                    onFeedsReady();
                    if (pendingCategoryId != -1) {
                        LOG.logVerbose("[GetFeeds] Evaluating pendingCategoryId");
                        int index = getCategoryIndex(pendingCategoryId);
                        if (index >= 0) {
                            LOG.logVerbose("[GetFeeds] Switching to pendingIndex: " + index);
                            // selectCategory() returns early while loadingFeeds is true, so the
                            // flag is cleared first. The pending id is dropped even when no
                            // category matches it.
                            loadingFeeds = false;
                            selectCategory(index);
                        }
                        pendingCategoryId = -1;
                    }
                } catch (JSONException ignored) {
                    // Inside the anonymous listener, getClass() names that listener class. The
                    // step is kept, so a retry repeats this request.
                    final String error = getClass().getSimpleName() + " - JSONException: "
                            + ignored.getMessage();
                    LOG.logDebug(error);
                    loadingFeeds = false;
                    showRetryRequest();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                LOG.logDebug("[GetFeeds] onErrorResponse() - step: " + step + " " + error.getMessage());
                // A failed request clears both loading flags so that isLoading() no longer blocks
                // a retry. The step is kept, so retryRequest() replays this request.
                retryPending = true;
                loadingFeeds = false;
                loadingMore = false;
                showRetryRequest();
            }
        }) {
            @Override
            public final Map<String, String> getHeaders() throws AuthFailureError {
                LOG.logInfo("[GetFeeds] getHeaders()");
                // Each feed request reads its headers from DalvoVo.getHeaders() at send time.
                return DalvoVo.getHeaders();
            }
        };
        m.setRetryPolicy(new DefaultRetryPolicy(30000, 4, 1.f));

        DalvoVo.getInstance();
        DalvoVo.addToRequestQueue(m);
    }

    //==================================================================================================================
    // Setup routines
    //==================================================================================================================

    private void sortFeeds() {
        LOG.logInfo("sortFeeds() " + getFeeds().size());
        // The step becomes STEP_READY even when the list is empty, which lets loadNewFeeds()
        // proceed next time.
        setStep(STEP_READY);

        if (!getFeeds().isEmpty()) {
            // Staged pages are merged only into a non-empty list. For example, a list A, B, C with
            // a newer page X, Y becomes X, Y, A, B, C; an older page X, Y gives A, B, C, X, Y.
            if (loadingMore && !newFeeds.isEmpty()) {
                if (loadingNew) {
                    getFeeds().addAll(0, newFeeds);
                } else {
                    getFeeds().addAll(newFeeds);
                }
            }
            // priority equals the list position after merging, here 0 to 4 for five feeds.
            for (int i = 0; i < getFeeds().size(); i++) {
                getFeeds().get(i).priority = i;
            }
            notifySorted();
        } else {
            notifySorted();
        }
        // moreAvailable false means the category has no older pages.
        if (!getCurrentCategory().moreAvailable) {
            // The "No More Feeds" event is logged on every sort while the flag is false, not just
            // once.
            Bundle params = new Bundle();
            params.putInt("CategoryID", getCurrentCategory().categoryId);
            SRUtils.logEvent("No More Feeds", params);
        }
    }

    /**
     * Shows the progress on the listener of the current category, or on the only registered listener.
     */
    private void showProgress() {
        LOG.logInfo("initProgress()");

        // When the current key has no listener, the only registered listener is used, if exactly
        // one exists. The null check on the current category comes before getCurrentListKey() is
        // evaluated.
        if (getCurrentCategory() != null && listenersByKey.get(getCurrentListKey()) != null) {
            listenersByKey.get(getCurrentListKey()).initProgress();
        } else if (listenersByKey.size() == 1) {
            listenersByKey.get(listenersByKey.keyAt(0)).initProgress();
        }
    }

    private void onFeedsReady() {
        LOG.logInfo("ready() " + getCurrentCategory().name);

        // The extra listener is notified first, then the current category's listener. Finally
        // retryPending is cleared.
        if (feedListener != null) {
            feedListener.ready();
        }

        if (listenersByKey != null && listenersByKey.get(getCurrentListKey()) != null) {
            listenersByKey.get(getCurrentListKey()).ready();
        }
        retryPending = false;
    }

    private void notifySorted() {
        LOG.logInfo("postSort() " + getCurrentCategory().name);

        // The listener under the current key must implement ActivityCallbacks, because of the
        // cast.
        if (listenersByKey != null && listenersByKey.get(getCurrentListKey()) != null) {
            ((ActivityCallbacks) listenersByKey.get(getCurrentListKey())).onRefresh();
        }
    }

    private void cancelLoadNew() {
        // Unlike the other notifiers, this does not check the listener for null, so one must be
        // registered under the current key.
        LOG.logInfo("cancelLoadNew() " + getCurrentCategory().name);
        ((ActivityCallbacks) listenersByKey.get(getCurrentListKey())).onShow();
    }

    //==================================================================================================================
    // Search
    //==================================================================================================================

    public final void searchFeeds(String query) {
        LOG.logInfo("searchFeeds() query: " + query);

        // The step and query are kept so that retryRequest() can repeat the search.
        setStep(STEP_SEARCHING);
        // Offline, only the step and query are stored. onConnectivityChanged() does not replay
        // searches, so they wait for retryRequest().
        searchQuery = query;

        if (isNetworkOnline()) {
            fetchSearchResults(query);
        }
    }

    public final void searchMoreFeeds(String query) {
        LOG.logInfo("searchMoreFeeds()");

        // loadingMore is raised before the online check, and this page's results are staged in
        // newFeeds.
        loadingMore = true;
        setStep(STEP_SEARCH_MORE);
        searchQuery = query;

        if (isNetworkOnline()) {
            newFeeds.clear();
            fetchSearchResults(query);
        }
    }

    private void fetchSearchResults(String query) {
        LOG.logInfo("SearchFeeds()");

        loadingFeeds = true;
        // A first-page search tells searchView to reset and empties the previous results.
        if (!loadingMore) {
            searchView.onRetry();
            searchResults.clear();
        }
        // Uri.encode percent-encodes the query, so "a b" is sent as a%20b.
        String sUrl = "https://api.feedhub.example/v3/feeds/search/YOUR_APP_ID?search=" + Uri.encode(query);
        if (loadingMore) {
            sUrl += "&lastDate=" + searchLastDate;
            LOG.logInfo("SearchFeeds() MORE: " + sUrl);
        }
        LOG.logInfo("SearchFeeds() Loading feeds from: " + sUrl);

        Request<JSONObject> m = new JsonObjectRequest(sUrl, new Response.Listener<JSONObject>() {
            @Override
            public final void onResponse(JSONObject response) {
                LOG.logVerbose("[SearchFeeds] onResponse() " + response.toString());

                final String propId = "posts";

                try {
                    // "moreAvailable" is required; without it the whole page fails and searchView
                    // gets onError().
                    searchHasMore = response.getBoolean("moreAvailable");
                    JSONArray jsonaFeeds = response.getJSONArray(propId);
                    for (int i = 0; i < jsonaFeeds.length(); i++) {
                        JSONObject feedObj;
                        Feed feed;

                        feedObj = jsonaFeeds.getJSONObject(i);
                        feed = new Feed();
                        if (feedObj.has("entryId")) {
                            feed.guid = feedObj.getString("entryId");
                        }
                        feed.setSocialNetwork(feedObj.getString("sourceType"));
                        feed.content = feedObj.getString("content");
                        feed.title = feedObj.getString("title");
                        feed.link = feedObj.getString("url");
                        feed.setPublishDate(feedObj.getString("publishedDate"));
                        if (feedObj.has("author")) {
                            feed.author = feedObj.getString("author");
                        }
                        if (feedObj.has("imgUrl")) {
                            String temp = feedObj.getString("imgUrl");
                            if (SRUtils.isNotBlank(temp)) {
                                feed.addImage(temp);
                            }
                        }
                        if (feedObj.has("type")) {
                            feed.setMediaType(feedObj.getString("type"));

                            if (feed.isVideo()) {
                                feed.setSource(feedObj.getString("videoUrl"));
                            }

                            if (feed.hasImages() && feed.getImage(0).contains(".gif")) {
                                // gif image
                                feed.mediaType = 2;
                            }

                            if (feed.isTwitter() && feed.isGif()) {
                                feed.setSource(feedObj.getString("videoUrl"));
                            }

                            if (feed.isFacebook()) {
                                if (feed.isVideo()) {
                                    if (feed.source.contains(".swf")) {
                                        // flash video
                                        feed.mediaType = 1;
                                    }
                                } else if (feed.isGif()) {
                                    if (feed.getImage(0).contains("safe_image")) {
                                        LOG.logInfo("Feed, FB, Gif, safe_image url: " + feed.getImage(0));
                                        feed.setPrimaryImage(feed.link);
                                        LOG.logInfo("Feed, FB, Gif, new url: " + feed.getImage(0));
                                    }
                                }
                            }
                        }
                        // Later pages are staged in newFeeds. The priorities assigned below cover
                        // searchResults only.
                        if (loadingMore) {
                            newFeeds.add(feed);
                        } else {
                            searchResults.add(feed);
                        }
                        if (i == jsonaFeeds.length() - 1) {
                            // The last result's timestamp becomes the cursor the next
                            // searchMoreFeeds() sends.
                            searchLastDate = feed.getTimestampSeconds();
                            LOG.logInfo("[SearchFeeds] LAST DATE: " + searchLastDate + " pubDate: "
                                    + feed.publishDate);
                        }
                    }
                    LOG.logInfo("afterSearchFeeds() " + searchResults.size());

                    // Marks the search finished, and numbers the results 0, 1, 2 and so on in
                    // response order.
                    setStep(STEP_READY);
                    if (!searchResults.isEmpty()) {
                        for (int i = 0; i < searchResults.size(); i++) {
                            Feed feed = searchResults.get(i);
                            feed.priority = i;
                        }
                    }
                    // searchView learns whether another page exists; the flag is then reset for
                    // the next response.
                    searchView.onLoadingChanged(searchHasMore);
                    searchHasMore = false;
                } catch (JSONException ignored) {
                    final String error = getClass().getSimpleName() + " - JSONException: "
                            + ignored.getMessage();
                    LOG.logDebug(error);
                    searchView.onError();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public final void onErrorResponse(VolleyError error) {
                LOG.logDebug("[SearchFeeds] onErrorResponse() " + error.getMessage());
                // A network error only notifies searchView. The step stays as set, so
                // retryRequest() repeats the search.
                searchView.onError();
            }
        }) {
            @Override
            public final Map<String, String> getHeaders() throws AuthFailureError {
                LOG.logInfo("[SearchFeeds] getHeaders()");
                return DalvoVo.getHeaders();
            }
        };
        m.setRetryPolicy(new DefaultRetryPolicy(30000, 4, 1.f));

        DalvoVo.getInstance();
        DalvoVo.addToRequestQueue(m);
    }

    //==================================================================================================================
    // Error handling
    //==================================================================================================================

    public final void retryRequest() {
        LOG.logInfo("retryRequest(): " + step);

        // Setting canLoadNew lets a replayed loadNewFeeds() fetch again. Steps with no case here
        // (unset or ready) do nothing.
        canLoadNew = true;
        // Each case calls the method that starts that phase, with the same guards it normally has.
        switch (step) {
            case STEP_AUTHENTICATE:
                authenticateApp();
                break;
            case STEP_DETAILS:
                loadAppDetails();
                break;
            case STEP_FEEDS:
                // Unlike loadCategoryFeeds(), this calls fetchFeeds() directly, skipping its
                // online, busy and authentication checks.
                fetchFeeds();
                break;
            case STEP_ADDED_HEAD:
                loadNewFeeds();
                break;
            case STEP_ADDED_TAIL:
                loadMoreFeeds();
                break;
            case STEP_SEARCHING:
                searchFeeds(searchQuery);
                break;
            case STEP_SEARCH_MORE:
                searchMoreFeeds(searchQuery);
                break;
        }
    }

    /**
     * Shows the retry widget on the only registered listener, or on the listener of the current category.
     */
    private void showRetryRequest() {
        LOG.logInfo("showRetryRequest()");
        // With exactly one listener, the key from the latest addListener() is used. With several,
        // the current category's listener is used without a null check, so one must exist under
        // that key.
        if (listenersByKey.size() != 0) {
            if (listenersByKey.size() == 1) {
                listenersByKey.get(listenerCategoryId).showRetryRequest();
            } else {
                LOG.logInfo("currentCategory: " + getCurrentCategory().name);
                listenersByKey.get(getCurrentListKey()).showRetryRequest();
            }
        }
    }

    //==================================================================================================================
    // Favorites
    //==================================================================================================================

    public final ArrayList<Feed> readFavorites() {
        // Each call replaces favorites with a new list. Missing stored data gives an empty list.
        favorites = new ArrayList<Feed>();

        final String data = SRUtils.getPreferenceString("favorites", null);
        try {
            JSONArray feedsArray;
            JSONObject feedObj;
            JSONObject categoryObj;
            JSONArray imageArray;
            Feed feed;
            Category category;

            if (SRUtils.isNotBlank(data)) {
                LOG.logVerbose("readFavorites() JSON: " + data);
            } else {
                LOG.logError("Not favorites saved");
                return favorites;
            }
            // Keys must match writeFavorites(). "category" and "imageURLs" are required and the
            // other fields are optional.
            feedsArray = new JSONArray(data);
            // Every key except "category" and "imageURLs" is optional. An entry missing one of
            // those two fails the whole read.
            for (int i = 0; i < feedsArray.length(); i++) {
                feedObj = feedsArray.getJSONObject(i);

                feed = new Feed();
                if (feedObj.has("id")) {
                    feed.guid = feedObj.getString("id");
                }
                if (feedObj.has("index")) {
                    feed.priority = feedObj.getInt("index");
                }
                if (feedObj.has("pubDate")) {
                    feed.setPublishDate(feedObj.getString("pubDate"));
                }
                if (feedObj.has("title")) {
                    feed.title = feedObj.getString("title");
                }
                if (feedObj.has("desc")) {
                    feed.content = feedObj.getString("desc");
                }
                if (feedObj.has("link")) {
                    feed.link = feedObj.getString("link");
                }
                if (feedObj.has("source")) {
                    feed.setSource(feedObj.getString("source"));
                }
                if (feedObj.has("author")) {
                    feed.author = feedObj.getString("author");
                }
                if (feedObj.has("date")) {
                    // "date" holds the timestamp in milliseconds as a long, matching what
                    // writeFavorites() stores.
                    feed.timestampMillis = feedObj.getLong("date");
                }
                if (feedObj.has("sourceType")) {
                    feed.socialNetwork = feedObj.getInt("sourceType");
                }
                if (feedObj.has("contentType")) {
                    feed.mediaType = feedObj.getInt("contentType");
                }
                if (feedObj.has("youtubeTime")) {
                    feed.status = feedObj.getInt("youtubeTime");
                }
                category = new Category();
                categoryObj = feedObj.getJSONObject("category");
                if (categoryObj.has("name")) {
                    category.name = categoryObj.getString("name");
                }
                if (categoryObj.has("color")) {
                    category.color = categoryObj.getString("color");
                }
                if (categoryObj.has("source")) {
                    category.source = categoryObj.getString("source");
                }
                feed.category = category;

                imageArray = feedObj.getJSONArray("imageURLs");
                for (int j = 0; j < imageArray.length(); j++) {
                    // The cast requires every stored image entry to be a string; anything else
                    // throws and ends the read.
                    feed.addImage((String) imageArray.get(j));
                }
                favorites.add(feed);
            }
        } catch (Exception ignored) {
            // Any failure deletes the stored preference but keeps the entries parsed before it.
            // For example, if the third entry lacks "category", two favorites stay in memory while
            // the preference is removed.
            LOG.logDebug("readFavorites() Exception " + ignored.getMessage());
            SRUtils.removePreference("favorites");
        }
        return favorites;
    }

    public final boolean addFavorite(Feed feed) {
        // Membership uses Feed equality. A duplicate returns false without writing; a new feed
        // goes to the front and the whole list is saved again.
        if (!favorites.contains(feed)) {
            if (favorites.isEmpty()) {
                favorites.add(feed);
            } else {
                favorites.add(0, feed);
            }
            writeFavorites();

            return true;
        }
        return false;
    }

    public final boolean removeFavorite(Feed feed) {
        // Returns false when the feed is not a favorite, leaving storage untouched.
        if (favorites.contains(feed)) {
            favorites.remove(feed);
            writeFavorites();

            return true;
        }
        return false;
    }

    public final void writeFavorites() {
        LOG.logInfo("writeFavorites() - size: " + favorites.size());
        JSONArray jsonaFavorites = new JSONArray();
        JSONObject jsonoFeed;
        JSONObject jsonoCategory;
        JSONArray jsonaImages;
        Feed feed;
        Category category;

        // Field names match readFavorites(). org.json drops a key when put() gets a null value,
        // and the reader's has() checks cover that. Each favorite needs a non-null category and
        // imageUrls; a null there throws past the JSONException handler.
        try {
            for (int i = 0; i < favorites.size(); i++) {
                jsonoFeed = new JSONObject();
                feed = favorites.get(i);

                jsonoFeed.put("id", feed.guid);
                jsonoFeed.put("index", feed.priority);
                jsonoFeed.put("pubDate", feed.publishDate);
                jsonoFeed.put("title", feed.title);
                jsonoFeed.put("desc", feed.content);
                jsonoFeed.put("link", feed.link);
                jsonoFeed.put("source", feed.source);
                jsonoFeed.put("author", feed.author);
                jsonoFeed.put("date", feed.timestampMillis);
                jsonoFeed.put("sourceType", feed.socialNetwork);
                jsonoFeed.put("contentType", feed.mediaType);
                jsonoFeed.put("youtubeTime", feed.status);

                jsonoCategory = new JSONObject();
                category = feed.category;

                jsonoCategory.put("name", category.name);
                jsonoCategory.put("color", category.color);
                jsonoCategory.put("source", category.source);

                jsonoFeed.put("category", jsonoCategory);

                jsonaImages = new JSONArray();
                for (int j = 0, l = feed.imageUrls.size(); j < l; j++) {
                    jsonaImages.put(feed.getImage(j));
                }
                jsonoFeed.put("imageURLs", jsonaImages);

                jsonaFavorites.put(jsonoFeed);
            }
        } catch (JSONException ignored) {
            // On a JSON failure the array keeps the entries completed before it, and that partial
            // array is still saved below, replacing the stored list.
            ignored.printStackTrace();
            LOG.logDebug("writeFavorites() JSONException " + ignored.getMessage());
        }
        LOG.logVerbose("writeFavorites() JSON: " + jsonaFavorites.toString());
        SRUtils.setPreference("favorites", jsonaFavorites.toString());
    }

    public final void setSavedFeeds(ArrayList<Feed> newFeeds) {
        // A non-null list is copied into a new ArrayList, so later changes to favorites do not
        // alter savedFeeds. The Feed objects themselves are shared.
        if (newFeeds == null) {
            savedFeeds = null;
        } else {
            savedFeeds = new ArrayList<Feed>(newFeeds);
        }
    }

    public final boolean isPublisherReady() {
        return publisher != null && publisher.hasCategories();
    }

    //==================================================================================================================
    // Helpers
    //==================================================================================================================

    public final boolean isLoading() {
        // True during any details, feed or search request, and for paged loads that set
        // loadingMore.
        return loadingFeeds || loadingMore;
    }

    public final Category getCategory(int index) {
        // Null when the menu has not loaded. The index is not range-checked here.
        return publisher != null && publisher.hasCategories() ? publisher.getCategory(index) : null;
    }

    public final Parcelable getListState() {
        // Per-category list UI state lives on the Category. These helpers return defaults or do
        // nothing when there is no current category.
        return getCurrentCategory() == null ? null : getCurrentCategory().listState;
    }

    public final int getListPosition() {
        return getCurrentCategory() == null ? 0 : getCurrentCategory().listPosition;
    }

    public final void setListPosition(int pos) {
        if (getCurrentCategory() != null) {
            getCurrentCategory().listPosition = pos;
        }
    }

    public final void setLayoutType(int pos) {
        if (getCurrentCategory() != null) {
            getCurrentCategory().layoutType = pos;
        }
    }

    /**
     * A category without a filter counts as FILTER_ALL, as does no current category.
     */
    public final FeedFilter getFilterType() {
        return getCurrentCategory() == null ? FeedFilter.FILTER_ALL
                : (getCurrentCategory().filter == null ? FeedFilter.FILTER_ALL : getCurrentCategory().filter);
    }

    public final ArrayList<Category> getVisibleCategories() {
        // Built once and then reused while non-empty. It is not rebuilt when the publisher
        // changes. It excludes exclusive, position 0 and sweepstakes categories.
        if (isPublisherReady() && (visibleCategories == null || visibleCategories.isEmpty())) {
            visibleCategories = new ArrayList<Category>();
            for (Category category : publisher.categories) {
                if (!category.isExclusive() && !(category.position == 0) && !category.isSweepstakes()) {
                    visibleCategories.add(category);
                }
            }
        }
        // When the cache was never built, a fresh empty list is returned and not cached.
        return visibleCategories == null ? new ArrayList<Category>() : visibleCategories;
    }

    /**
     * AsyncTask runs authenticate() on a background thread and the pre- and post-execute hooks on
     * the main thread, so the follow-up requests start from the main thread.
     */
    private final class AuthenticateAppTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Void... params) {
            return authenticate();
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            LOG.logInfo("[AuthenticateAppTask] onPostExecute()");

            // On success the ad-id task is started and the details load begins at once, without
            // waiting for that task. On failure the retry widget appears, and STEP_AUTHENTICATE
            // lets retryRequest() authenticate again.
            if (result) {
                authenticated = true;

                LOG.logInfo("SendAdId()");
                new SendAdIdTask().execute();

                loadAppDetails();
            } else {
                showRetryRequest();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            LOG.logInfo("[AuthenticateAppTask] onPreExecute()");
            // The progress display appears before the request runs in the background.
            showProgress();
        }

        private Boolean authenticate() {
            LOG.logInfo("[AuthenticateAppTask] doInBackground()");

            boolean success;
            try {
                // A fresh client with 30-second connect, read and write timeouts is built for each
                // attempt.
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS);
                clientBuilder.readTimeout(30000, TimeUnit.MILLISECONDS);
                clientBuilder.writeTimeout(30000, TimeUnit.MILLISECONDS);
                OkHttpClient okHttpClient = clientBuilder.build();

                // Form fields appId and password are posted. The password comes from
                // SRUtils.base64Decode of an embedded constant.
                RequestBody requestBody = new FormBody.Builder().add("appId", "YOUR_APP_ID")
                        .add("password", new String(SRUtils.base64Decode("NGwxQyFhJGgxODJw".getBytes()))).build();
                okhttp3.Request request = new okhttp3.Request.Builder().url(SRUtils.serverUrl("https://api.feedhub.example/v2.1/appAuthenticate"))
                        .header("Accept", "application/json").method("POST", requestBody).build();
                LOG.logVerbose("[AuthenticateAppTask] Request: " + String.format("%s %s", request.method(), request.url()));

                okhttp3.Response response = okHttpClient.newCall(request).execute();
                LOG.logVerbose("[AuthenticateAppTask] #######################");
                // A non-success status closes the response and returns false.
                if ((success = response.isSuccessful()) == true) {
                    LOG.logVerbose("[AuthenticateAppTask] Authentication successful!");
                } else {
                    LOG.logDebug("[AuthenticateAppTask] Authentication failed! ");
                    response.close();
                }
                LOG.logVerbose("[AuthenticateAppTask] Response: " + response.networkResponse().toString());

                if (success) {
                    // A successful status whose body has no "token" still returns true, without
                    // saving a token.
                    String body = response.body().string();
                    LOG.logVerbose("[AuthenticateAppTask] Response body received");
                    final String propToken = "token";
                    try {
                        String token = new JSONObject(body).getString(propToken);
                        LOG.logVerbose("[AuthenticateAppTask] Token received");
                        // The token is saved before onPostExecute() starts SendAdIdTask, which
                        // reads it for its Authorization header.
                        DalvoVo.saveAppToken(token);
                    } catch (JSONException ignored) {
                        LOG.logDebug("[AuthenticateAppTask] JSONException: " + ignored.getMessage());
                    }
                }
            } catch (IOException ignored) {
                // Network failures mark a retry as pending and return false, which makes
                // onPostExecute() show the retry widget.
                success = false;
                retryPending = true;
                LOG.logDebug("[AuthenticateAppTask] IOException: " + ignored.getMessage());
            }
            return success;
        }
    }

    /**
     * Sends the device's advertising id and country once after authentication. The result is only
     * logged, and nothing retries it.
     */
    private final class SendAdIdTask extends AsyncTask<Void, Void, Boolean> {
        private String advertisingId;
        private String countryCode;

        @Override
        protected final Boolean doInBackground(Void... params) {
            return sendAdId();
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            LOG.logInfo("SendAdIdTask onPostExecute() - " + (result ? "success" : "fail"));
        }

        private Boolean sendAdId() {
            LOG.logInfo("SendAdIdTask doInBackground()");

            boolean success;

            // Both values are read on the background thread, just before the request is built.
            advertisingId = SRUtils.getAdvertisingId();
            countryCode = SRUtils.getCountryCode();
            try {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS);
                clientBuilder.readTimeout(30000, TimeUnit.MILLISECONDS);
                clientBuilder.writeTimeout(30000, TimeUnit.MILLISECONDS);
                OkHttpClient okHttpClient = clientBuilder.build();

                RequestBody requestBody = new FormBody.Builder().add("appId", "YOUR_APP_ID").add("advertisingId", advertisingId)
                        .add("platform", "android").add("countryCode", countryCode).build();
                // The bearer token is the one authenticate() saved through DalvoVo.saveAppToken().
                okhttp3.Request request = new okhttp3.Request.Builder()
                        .url(SRUtils.serverUrl("https://api.feedhub.example/v2.1/advertising/add")).addHeader("Accept", "application/json")
                        .addHeader("Authorization", "Bearer " + DalvoVo.getAppToken()).method("POST", requestBody).build();
                LOG.logVerbose("SendAdIdTask request " + String.format("%s %s", request.method(), request.url()));

                okhttp3.Response response = okHttpClient.newCall(request).execute();
                success = response.isSuccessful();
                LOG.logVerbose("SendAdIdTask response " + response.networkResponse().toString());

                // The body is read and logged whatever the status.
                String body = response.body().string();
                LOG.logVerbose("SendAdIdTask body " + body);
            } catch (IOException ignored) {
                // An IOException only makes the task report failure; nothing else changes.
                success = false;
                LOG.logDebug("AddPost IOException: " + ignored.getMessage());
            }
            return success;
        }
    }
}
