/*
 * Shows a scrolling feed for one category stack. The user can switch between card, grid and list
 * layouts, filter by all, videos or images, pull to refresh, and page further by scrolling. In
 * onCreateView it registers itself as a listener on the DalvoVo session. Its overridden callbacks
 * then react to loading: initProgress and showLoadNew start the spinner, onRefresh copies the
 * session's feeds into FeedAdapter through updateAdapters, and showRetryRequest and updateIsOnline
 * handle failures and connectivity. With ads enabled, FeedAdapter is wrapped in a
 * MoPubRecyclerAdapter that becomes the RecyclerView's adapter once native ads are initialized,
 * and a sliding banner driven by bannerState offers an update link.
 */
package com.dalvovo.appname.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;
import com.sr.feedsapp.allclash.R;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.appname.carousel.FeedAdapter;
import com.dalvovo.sr.ActivityCallbacks;
import com.dalvovo.sr.AppBase;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.entities.Category;
import com.dalvovo.sr.utils.SRUtils;

import java.util.ArrayList;
import java.util.List;

public final class FeedsFragment extends BaseFeedFragment implements ActivityCallbacks {

    /**
     * Number of seconds the update banner stays before it hides itself. The timer thread sleeps
     * TAB_WAIT_TIME * 1000, so 30 gives 30000 ms; the multiplication happens in int, so the small
     * byte type does not limit the product.
     */
    private static final byte TAB_WAIT_TIME = 30;

    /**
     * BANNER_HIDDEN (-1) means no banner is showing, and hideBannerMessage ignores any negative
     * state. BANNER_UPDATE (2) marks the update notice, and refreshNotifications refuses to show
     * the banner when the state is above it. The banner click handler also dispatches on the plain
     * values 0 and 1.
     */
    private static final int BANNER_HIDDEN      = -1;
    private static final int BANNER_UPDATE      = 2;

    /**
     * Filter labels. The active one is drawn in the active color, bold and at the larger filter
     * size; the other two use the normal color, weight and size.
     */
    TextView   allFilterView, videosFilterView, imagesFilterView;

    /**
     * Current layout: 0 card, 1 grid, 2 list, matching cardLayoutManager, gridLayoutManager and
     * listLayoutManager. It indexes AppConstants.layoutNames and is copied into
     * feedAdapter.viewType whenever it changes.
     */
    int viewType;

    RecyclerView         recyclerView;
    /**
     * Card and list use separate vertical LinearLayoutManager instances, one per layout. The
     * scroll listener and updateIsOnline read positions from whichever one matches viewType.
     */
    LinearLayoutManager  cardLayoutManager, listLayoutManager;
    GridLayoutManager    gridLayoutManager;
    FeedAdapter          feedAdapter;
    /**
     * Created only when AppBase.ADS_ENABLED was true in onCreateView. It wraps feedAdapter, so
     * once attached, the positions RecyclerView reports include ad slots.
     */
    MoPubRecyclerAdapter mopubAdapter;
    RelativeLayout       messageLayout;

    /**
     * Holds BANNER_HIDDEN, BANNER_UPDATE or the other values the banner click handler checks. It
     * is set to hidden at creation, when the banner finishes hiding and when the device goes
     * offline.
     */
    int bannerState;

    private TabLayout tabLayout;

    /**
     * Keeps the no-more-feeds toast to one showing. updateAdapters sets it back to false on every
     * full reload.
     */
    boolean noMoreShown = false;

    /**
     * bannerShown limits the banner to a single slide-in per fragment instance, since nothing sets
     * it back to false. reloadPending records a retry request that arrived while paused, so
     * onResume can show the dialog later.
     */
    private boolean bannerShown, reloadPending;
    private View                  rootView;
    private ImageButton           cardButton, gridButton, listButton;
    private SwipeRefreshLayout    swipeRefresh;
    private AlertDialog           retryDialog;
    /**
     * handler posts refreshRunnable 10 seconds after showLoadNew starts the spinner, as a timeout
     * that stops the spinner if loading has ended by then. onShow removes it when the spinner is
     * stopped first.
     */
    private Handler               handler;
    private Runnable              refreshRunnable;

    /**
     * Attaches an empty arguments Bundle so getArguments() is non-null for this fragment.
     */
    public static FeedsFragment newInstance() {
        FeedsFragment fragment = new FeedsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.info("onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.info("onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_feeds, container, false);

// Register to listen to data and loading events
        log.info("initialize() " + catIndex);

        // Stack 500 listens under the id of the category at catIndex, and every other stack under
        // its own stackId. For stack 500, getCategory(catIndex) must return a category here.
        if (stackId == 500) DalvoVo.getSession().addListener(this, DalvoVo.getSession().getCategory(catIndex).categoryId);
        else                DalvoVo.getSession().addListener(this, stackId);

        noInternetLayout = rootView.findViewById(R.id.noInternetLayout);

// Initialize toolbars
        log.info("initToolbars()");

        // Setup messages button container
        messageLayout = (RelativeLayout) rootView.findViewById(R.id.messageLayout);

        // Setup views selection buttons

        cardButton = (ImageButton) rootView.findViewById(R.id.cardButton);
        gridButton = (ImageButton) rootView.findViewById(R.id.gridButton);
        listButton = (ImageButton) rootView.findViewById(R.id.listButton);

        // From API 21 each layout button gets the ripple drawable. Below that, the theme's
        // selectableItemBackground attribute is resolved to a resource id and applied instead.
        if (Build.VERSION.SDK_INT >= 21) {
            cardButton.setBackground(SRUtils.getDrawable(R.drawable.ripple_drawable));
            gridButton.setBackground(SRUtils.getDrawable(R.drawable.ripple_drawable));
            listButton.setBackground(SRUtils.getDrawable(R.drawable.ripple_drawable));
        } else {
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

            cardButton.setBackgroundResource(typedValue.resourceId);
            gridButton.setBackgroundResource(typedValue.resourceId);
            listButton.setBackgroundResource(typedValue.resourceId);
        }
        // Switches to the card layout only when another layout is active, so repeat taps and
        // updateAdapters' callOnClick with the same layout do nothing. The recycled view pool is
        // cleared only when leaving the list layout, so holders cached for list rows are not
        // rebound as cards. The new type is then saved to preferences, the manager and the
        // adapter, reported to analytics, shown in the button tints, ads are reloaded and the
        // stored position is restored.
        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewType != 0) {
                    recyclerView.setLayoutManager(cardLayoutManager);
                    if (viewType == 2) recyclerView.getRecycledViewPool().clear();

                    viewType = 0;
                    SRUtils.setPreference("view_type", viewType);
                    getManager().setLayoutType(viewType);

                    feedAdapter.viewType = viewType;

                    Bundle params = new Bundle();
                    params.putString("ViewType", AppConstants.layoutNames[viewType]);
                    SRUtils.logEvent("Select View Type", params);

                    updateViewTypeSelection();

                    // initMoPubNativeAds swaps the RecyclerView's adapter to the ad wrapper before
                    // loadAds, so the scroll below runs on the wrapped adapter.
                    if(AppBase.ADS_ENABLED) {
// Load Native Ads
                        String mopub_unitId = getResources().getString(R.string.mopub_native_unit_id);
                        initMoPubNativeAds();
                        mopubAdapter.loadAds(mopub_unitId);
                    }
                    // getListPosition holds the first completely visible position recorded by the
                    // scroll listener, so the new layout opens near the same item. That value is
                    // RecyclerView.NO_POSITION (-1) if no item was fully visible at the last
                    // scroll.
                    recyclerView.getLayoutManager().scrollToPosition(getManager().getListPosition());
                }
            }
        });
        // Same sequence as the card button, for the grid layout (viewType 1). The pool is again
        // cleared only when coming from the list layout.
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewType != 1) {
                    recyclerView.setLayoutManager(gridLayoutManager);
                    if (viewType == 2) recyclerView.getRecycledViewPool().clear();

                    viewType = 1;
                    SRUtils.setPreference("view_type", viewType);
                    getManager().setLayoutType(viewType);

                    feedAdapter.viewType = viewType;

                    Bundle params = new Bundle();
                    params.putString("ViewType", AppConstants.layoutNames[viewType]);
                    SRUtils.logEvent("Select View Type", params);

                    updateViewTypeSelection();

                    if(AppBase.ADS_ENABLED) {
// Load Native Ads
                        String mopub_unitId = getResources().getString(R.string.mopub_native_unit_id);
                        initMoPubNativeAds();
                        mopubAdapter.loadAds(mopub_unitId);
                    }
                    recyclerView.getLayoutManager().scrollToPosition(getManager().getListPosition());
                }
            }
        });
        // For the list layout the recycled view pool is always cleared, whichever layout was
        // active before, so no card or grid holder is reused as a list row.
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewType != 2) {
                    recyclerView.setLayoutManager(listLayoutManager);
                    recyclerView.getRecycledViewPool().clear();

                    viewType = 2;
                    SRUtils.setPreference("view_type", viewType);
                    getManager().setLayoutType(viewType);

                    feedAdapter.viewType = viewType;

                    Bundle params = new Bundle();
                    params.putString("ViewType", AppConstants.layoutNames[viewType]);
                    SRUtils.logEvent("Select View Type", params);

                    updateViewTypeSelection();

                    if(AppBase.ADS_ENABLED) {
// Load Native Ads
                        String mopub_unitId = getResources().getString(R.string.mopub_native_unit_id);
                        initMoPubNativeAds();
                        mopubAdapter.loadAds(mopub_unitId);
                    }
                    recyclerView.getLayoutManager().scrollToPosition(getManager().getListPosition());
                }
            }
        });

// Initialize pull-to-refresh
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.feedsSwipeLayout);
        swipeRefresh.setColorSchemeResources(R.color.color_accent);

// Initialize recycler view
        recyclerView = (RecyclerView) rootView.findViewById(R.id.feedsRecycler);
        // setHasFixedSize lets RecyclerView skip a full relayout when only item contents change. A
        // zero change duration makes item change updates redraw at once, without the default
        // cross-fade.
        if (recyclerView != null) {
            recyclerView.setHasFixedSize(true);
            recyclerView.getItemAnimator().setChangeDuration(0);
        }
        // The span count comes from the grid_number_columns integer resource. getSpanSize reads
        // the view type from recyclerView.getAdapter(), which is the ad wrapper once attached.
        // With a span count of 3, a view type 0 item takes 1 span, so three fit per row. View
        // types 2 and 3 and native ads take all 3 spans, and any other type falls through to 1.
        gridLayoutManager = new GridLayoutManager(SRUtils.getContext(), getResources().getInteger(R.integer.grid_number_columns));
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewTypeId = recyclerView.getAdapter().getItemViewType(position);

                // The first two items of the exclusive section fill a whole row
                if(feedAdapter != null && stackId == 300 && position < 2) {
                    return gridLayoutManager.getSpanCount();
                }

                switch (viewTypeId) {
                    case 0:
                        return 1;
                    case 2:
                    case 3: {
                        return gridLayoutManager.getSpanCount();
                    }
                }

                // Reached only for view types other than 0, 2 and 3, since those return earlier.
                // An ad slot then fills the whole row.
                if (AppBase.ADS_ENABLED && mopubAdapter != null) {
                    if (mopubAdapter.isAd(position)) return gridLayoutManager.getSpanCount();
                }

                return 1;
            }
        });

        cardLayoutManager = new LinearLayoutManager(SRUtils.getContext(), LinearLayoutManager.VERTICAL, false);
        listLayoutManager = new LinearLayoutManager(SRUtils.getContext(), LinearLayoutManager.VERTICAL, false);

        // FeedAdapter receives the session's feeds and this stack id. updateAdapters later refills
        // its feeds list rather than creating a new adapter.
        feedAdapter = new FeedAdapter(DalvoVo.getSession().getFeeds(), stackId);

        if(AppBase.ADS_ENABLED) {
            // The wrapper is given the context cast to AppCompatActivity, so SRUtils.getContext()
            // must return the hosting activity here. feedAdapter keeps a back reference to the
            // wrapper.
            mopubAdapter = new MoPubRecyclerAdapter((AppCompatActivity) SRUtils.getContext(), feedAdapter);
            if(feedAdapter != null) feedAdapter.mopubAdapter = mopubAdapter;
        }

        // viewType is reset to 0 before the switch, so the card layout manager is installed at
        // creation. updateAdapters later clicks the button matching the category's layoutType.
        viewType = 0;
        updateViewTypeSelection();

        switch (viewType) {
            case 0:
                recyclerView.setLayoutManager(cardLayoutManager);
                break;
            case 1:
                recyclerView.setLayoutManager(gridLayoutManager);
                break;
            case 2:
                recyclerView.setLayoutManager(listLayoutManager);
                break;
            default:
                break;
        }
        feedAdapter.viewType = viewType;
        recyclerView.setAdapter(feedAdapter);
        // Runs on every scroll step. It compares the last visible position with the item count of
        // the layout manager in use and stores the first completely visible position and the
        // layout state on the current category. It may then request the next page or show the
        // end-of-list toast.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // adapterItemCount is only a fallback. Each viewType from 0 to 2 overwrites
                // totalItemCount with the layout manager's count, which includes ad slots when the
                // wrapper is attached.
                int adapterItemCount = (AppBase.ADS_ENABLED && mopubAdapter != null) ? mopubAdapter.getItemCount() : feedAdapter.getItemCount();
                int totalItemCount = adapterItemCount, lastFeedPosition = 0;

                switch (viewType) {
                    case 0: {
                        totalItemCount = cardLayoutManager.getItemCount();
                        lastFeedPosition = cardLayoutManager.findLastVisibleItemPosition();
                        getManager().setListPosition(cardLayoutManager.findFirstCompletelyVisibleItemPosition());
                        break;
                    }
                    case 1: {
                        totalItemCount = gridLayoutManager.getItemCount();
                        lastFeedPosition = gridLayoutManager.findLastVisibleItemPosition();
                        getManager().setListPosition(gridLayoutManager.findFirstCompletelyVisibleItemPosition());
                        break;
                    }
                    case 2: {
                        totalItemCount = listLayoutManager.getItemCount();
                        lastFeedPosition = listLayoutManager.findLastVisibleItemPosition();
                        getManager().setListPosition(listLayoutManager.findFirstCompletelyVisibleItemPosition());
                        break;
                    }
                }
                FeedManager manager = getManager();
                // Each scroll step saves the current layout manager's state into the current
                // category's listState, when a current category exists.
                Parcelable listState = recyclerView.getLayoutManager().onSaveInstanceState();
                if (manager.getCurrentCategory() != null) {
                    manager.getCurrentCategory().listState = listState;
                }
                // Paging starts when the last visible position reaches the final item while
                // scrolling down, more pages exist and no load is running. For example, with 20
                // items, lastFeedPosition 19 passes because 19 >= 20 - 1. Upward or sideways steps
                // (dy <= 0) never trigger it, and loadingFeeds is raised before the request goes
                // out.
                if (lastFeedPosition >= (totalItemCount - 1) && getManager().canLoadMore() && dy > 0 && !getManager().isLoading()) {
                    getManager().loadingFeeds = true;

                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(lastFeedPosition);

                    // Only a footer holder at the last visible position is made visible. Any other
                    // holder, or none if the view is not laid out, is just logged.
                    if (holder instanceof FeedAdapter.FooterViewHolder) {
                        log.debug(lastFeedPosition + " is FOOTER so make it VISIBLE");
                        FeedAdapter.FooterViewHolder foot = (FeedAdapter.FooterViewHolder) holder;
                        foot.setVisibility(View.VISIBLE);
                    } else {
                        log.debug(lastFeedPosition + " is not FOOTER");
                    }
                    getManager().loadMoreFeeds();
                }

                // The toast fires at most once per full reload, only at the very last item, and
                // only when the list holds more than 4 feeds and the category has no more pages.
                if (getManager().getCurrentCategory() != null
                        && lastFeedPosition > 0 && lastFeedPosition == (totalItemCount - 1) && !getManager().getCurrentCategory().moreAvailable) {
                    if (!noMoreShown && !feedAdapter.feeds.isEmpty() && feedAdapter.feeds.size() > 4) {
                        noMoreShown = true;

                        SRUtils.showToast(String.format(SRUtils.getString(R.string.no_more_feeds_message), getManager().getCurrentCategory().name));
                    }
                }
            }
        });
        // Pull-to-refresh handler. Connectivity is refreshed first so isConnected reflects the
        // current network. When offline, onShow just stops the spinner the gesture started. When
        // online, an empty feed list gets a full category load; otherwise only newer feeds are
        // fetched.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                log.info("onRefresh()");

                DalvoVo.refreshConnectivity();

                if(!DalvoVo.isConnected()) {
                    onShow();
                } else {
                    if (getManager().getFeeds().isEmpty()) {
                        getManager().loadCategoryFeeds();
                    } else getManager().loadNewFeeds();
                }
            }
        });

        // The list stays hidden until the first updateAdapters call makes it visible, and no retry
        // is pending at creation.
        recyclerView.setVisibility(View.GONE);
        reloadPending = false;

        bannerState = BANNER_HIDDEN;

        log.info("setFonts()");

// Setup Main View
        allFilterView = (TextView) rootView.findViewById(R.id.allFilter);
        videosFilterView = (TextView) rootView.findViewById(R.id.videosFilter);
        imagesFilterView = (TextView) rootView.findViewById(R.id.imagesFilter);

        allFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"));
        videosFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"));
        imagesFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"));

        // Filters are hidden for categories of type 1 or 4. An out-of-range catIndex or a null
        // category leaves them shown.
        boolean hideFilters = false;
        if(catIndex >= 0 && catIndex < DalvoVo.getSession().publisher.categories.size()) {
            if(DalvoVo.getSession().getCategory(catIndex) != null) {
                if(DalvoVo.getSession().getCategory(catIndex).type == 4 || DalvoVo.getSession().getCategory(catIndex).type == 1) {
                    hideFilters = true;
                }
            }
        }

        if(hideFilters) {
            View filters = rootView.findViewById(R.id.filtersLayout);
            filters.setVisibility(View.GONE);
        } else {
            // With filters visible, All starts as the active filter, styled the same way
            // applyFilter styles a selected one.
            allFilterView.setTextColor(SRUtils.getColor(R.color.filters_active));
            videosFilterView.setTextColor(SRUtils.getColor(R.color.filters_color));
            imagesFilterView.setTextColor(SRUtils.getColor(R.color.filters_color));

            allFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"), Typeface.BOLD);
            videosFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"), Typeface.NORMAL);
            imagesFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"), Typeface.NORMAL);

            allFilterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SRUtils.getDimensionPixelSize(R.dimen.filter_active_size));
            videosFilterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SRUtils.getDimensionPixelSize(R.dimen.filter_size));
            imagesFilterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SRUtils.getDimensionPixelSize(R.dimen.filter_size));

            if(Build.VERSION.SDK_INT >= 21) {
                allFilterView.setBackground(SRUtils.getDrawable(R.drawable.ripple_drawable));
                videosFilterView.setBackground(SRUtils.getDrawable(R.drawable.ripple_drawable));
                imagesFilterView.setBackground(SRUtils.getDrawable(R.drawable.ripple_drawable));
            }

            // Each filter tap runs only when the session is not loading and the device is
            // connected. applyFilter then chooses between reloading and scrolling to top.
            allFilterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConstants.FeedFilter selectedFilter = AppConstants.FeedFilter.FILTER_ALL;

                    log.info("updateFilters() selectedFilter: " + selectedFilter.name() + " currentFilter: " + DalvoVo.getSession().getFilterType().name() + " currentCategoryFilter: " + DalvoVo.getSession().getFilterType().name());

                    if(!DalvoVo.getSession().isLoading() && DalvoVo.isConnected()) {
                        applyFilter(selectedFilter, true);
                    }
                }
            });
            videosFilterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConstants.FeedFilter selectedFilter = AppConstants.FeedFilter.FILTER_VIDEOS;

                    log.info("updateFilters() selectedFilter: " + selectedFilter.name() + " currentFilter: " + DalvoVo.getSession().getFilterType().name() + " currentCategoryFilter: " + DalvoVo.getSession().getFilterType().name());

                    if(!DalvoVo.getSession().isLoading() && DalvoVo.isConnected()) {
                        applyFilter(selectedFilter, true);
                    }
                }
            });
            imagesFilterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConstants.FeedFilter selectedFilter = AppConstants.FeedFilter.FILTER_IMAGES;

                    log.info("updateFilters() selectedFilter: " + selectedFilter.name() + " currentFilter: " + DalvoVo.getSession().getFilterType().name() + " currentCategoryFilter: " + DalvoVo.getSession().getFilterType().name());

                    if(!DalvoVo.getSession().isLoading() && DalvoVo.isConnected()) {
                        applyFilter(selectedFilter, true);
                    }
                }
            });
        }
        // Stack-specific start. Stack 100 authenticates only while the session's step is negative,
        // stack 300 opens its exclusive category, and stack 500 selects the category at catIndex.
        // Any other stack does nothing here.
        switch (stackId) {
            case 100: {
                FeedManager manager = DalvoVo.getSession();
                FeedManager.LOG.info("start()");
                if (manager.step < 0) {
                    manager.authenticateApp();
                }
                break;
            }

            case 300:
                openExclusiveContent();
                break;

            case 500:
                DalvoVo.getSession().selectCategory(catIndex);
                break;

            default:
                break;
        }
        // Created on the thread running onCreateView, the main thread, so refreshRunnable runs
        // there and may touch views.
        handler = new Handler();

        // Runs 10 seconds after showLoadNew. If nothing is loading by then, onShow stops the
        // spinner; otherwise the spinner stays until another call stops it.
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                if(!getManager().isLoading()) onShow();
            }
        };
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        log.info("onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        log.info("onResume()");

        FeedManager manager = DalvoVo.getSession();
        FeedManager.LOG.debug("setCatIndex() - catIndex: " + catIndex);
        manager.categoryIndex = catIndex < 0 ? 0 : catIndex;

        if(reloadPending) {
            showRetryRequest();
            // Cleared after showRetryRequest runs, because showRetryRequest itself sets it again
            // when still paused.
            reloadPending = false;
        }
        if(feedAdapter != null) feedAdapter.notifyDataSetChanged();

        boolean needsReload = false;
        FeedManager.LOG.info("categoryNeedsReload() - " + catId);
        if (catId < 0) {
            FeedManager.LOG.warn("categoryNeedsReload() - Warning! invalid catId value: " + catId);
        } else if (manager.reloadFlags != null && manager.reloadFlags.size() != 0) {
            needsReload = manager.reloadFlags.get(manager.categoryIndex);
        }

        // A flagged reload empties the session's feeds, starts a full category load and shows the
        // spinner.
        if(needsReload) {
            DalvoVo.getSession().getFeeds().clear();

            DalvoVo.getSession().loadCategoryFeeds();
            showLoadNew();
        }
    }

    @Override
    public void onPause() {
        log.info("onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        log.info("onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.info("onDestroy()");

        // Native ad resources are released along with the fragment, and so is a retry dialog.
        if(AppBase.ADS_ENABLED && mopubAdapter != null) mopubAdapter.destroy();
        if(retryDialog != null && retryDialog.isShowing()) retryDialog.dismiss();
    }

    @Override
    public void initMenu() {
        log.info("initMenu() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);
    }

    /**
     * Maps native ad fields onto the views of native_ad_layout, registers a static renderer with
     * the wrapper and makes the wrapper the RecyclerView's adapter. From then on the span lookup
     * and scroll listener see ad slots in their positions. It needs mopubAdapter, which exists
     * only when ads were enabled at creation.
     */
    void initMoPubNativeAds() {
        log.info("initMoPubNativeAds()");

        if(AppBase.ADS_ENABLED) {
            ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout)
                    .mainImageId(R.id.native_ad_main_image)
                    .iconImageId(R.id.native_ad_icon_image)
                    .titleId(R.id.native_ad_title)
                    .textId(R.id.native_ad_text)
                    .callToActionId(R.id.native_ad_cta_text)
                    .privacyInformationIconImageId(R.id.native_ad_privacy_information_icon_image)
                    .build();

            MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
            mopubAdapter.registerAdRenderer(adRenderer);

            recyclerView.setAdapter(mopubAdapter);
        }
    }

    /**
     * Requests ads for the unit id taken from resources. mopubAdapter must be non-null, so the
     * only caller checks AppBase.ADS_ENABLED first.
     */
    private void loadMoPubNativeAds() {
        log.info("loadMoPubNativeAds()");

        String mopub_unitId = getResources().getString(R.string.mopub_native_unit_id);
        mopubAdapter.loadAds(mopub_unitId);
    }

    /**
     * Has two modes. With executeAction false it only restyles the three labels to match filter,
     * which is how updateAdapters uses it after each load. With executeAction true it acts only
     * when filter differs from the session's and canLoadNew is set: it clears the category's
     * cached feeds, stores the filter, logs analytics, restyles the labels and starts a full load.
     * Tapping the already active filter scrolls to top instead, and a different filter while
     * canLoadNew is false does nothing.
     */
    void applyFilter(AppConstants.FeedFilter filter, boolean executeAction) {
        if(!executeAction || (DalvoVo.getSession().getFilterType() != filter && DalvoVo.getSession().canLoadNew)) {
            log.info("updateFilters() - executeAction: " + executeAction);
            FeedManager manager = DalvoVo.getSession();
            if (manager.getCurrentCategory() != null) {
                // Cached feeds at the current category index are cleared only when the filter
                // actually changes and that list exists and is non-empty.
                if (manager.getFilterType() != filter && manager.feedsByCategory.get(manager.categoryIndex) != null
                        && !manager.feedsByCategory.get(manager.categoryIndex).isEmpty()) {
                    manager.feedsByCategory.get(manager.categoryIndex).clear();
                }
                manager.getCurrentCategory().filter = filter;
            }

            if (executeAction) {
                // Send selected filter info to analytics
                Bundle params = new Bundle();
                // filter.ordinal() indexes AppConstants.filterNames, so that array must follow the
                // enum's declaration order.
                params.putString("FilterType", AppConstants.filterNames[filter.ordinal()]);
                SRUtils.logEvent("Select Feed Filter", params);
            }

// Update filter views
// All
            allFilterView.setTextColor(SRUtils.getColor(R.color.filters_color));
// Videos
            videosFilterView.setTextColor(SRUtils.getColor(R.color.filters_color));
// Images
            imagesFilterView.setTextColor(SRUtils.getColor(R.color.filters_color));

            // All three labels are first set to the inactive style, then the switch below restyles
            // only the selected one.
            allFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"), Typeface.NORMAL);
            videosFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"), Typeface.NORMAL);
            imagesFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"), Typeface.NORMAL);

            allFilterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SRUtils.getDimensionPixelSize(R.dimen.filter_size));
            videosFilterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SRUtils.getDimensionPixelSize(R.dimen.filter_size));
            imagesFilterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SRUtils.getDimensionPixelSize(R.dimen.filter_size));

            switch (filter) {
                case FILTER_ALL: {
// All
                    allFilterView.setTextColor(SRUtils.getColor(R.color.filters_active));
                    allFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"), Typeface.BOLD);

                    allFilterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SRUtils.getDimensionPixelSize(R.dimen.filter_active_size));
                    break;
                }
                case FILTER_VIDEOS: {
// Videos
                    videosFilterView.setTextColor(SRUtils.getColor(R.color.filters_active));
                    videosFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"), Typeface.BOLD);

                    videosFilterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SRUtils.getDimensionPixelSize(R.dimen.filter_active_size));
                    break;
                }
                case FILTER_IMAGES: {
// Images
                    imagesFilterView.setTextColor(SRUtils.getColor(R.color.filters_active));
                    imagesFilterView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"), Typeface.BOLD);

                    imagesFilterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SRUtils.getDimensionPixelSize(R.dimen.filter_active_size));
                    break;
                }
            }
            // The reload runs after the category's filter is stored, so the new request uses the
            // new filter.
            if(executeAction) DalvoVo.getSession().loadCategoryFeeds();
        } else if (DalvoVo.getSession().getFilterType() == filter) {
            onBackPressed();
        }
    }

    /**
     * Tints all three layout buttons with the default icon color, then tints the button for
     * viewType with the accent color. A viewType outside 0 to 2 leaves all three at the default
     * color.
     */
    void updateViewTypeSelection() {
        log.info("updateViewTypeSelection()");

        SRUtils.tintDrawable(cardButton.getDrawable(), R.color.icons_default_color);
        SRUtils.tintDrawable(gridButton.getDrawable(), R.color.icons_default_color);
        SRUtils.tintDrawable(listButton.getDrawable(), R.color.icons_default_color);

        switch (viewType) {
            case 0:
                SRUtils.tintDrawable(cardButton.getDrawable(), R.color.color_accent);
                break;
            case 1:
                SRUtils.tintDrawable(gridButton.getDrawable(), R.color.color_accent);
                break;
            case 2:
                SRUtils.tintDrawable(listButton.getDrawable(), R.color.color_accent);
                break;
            default:
                break;
        }
    }

    @Override
    public void openSweepstakes() {
        log.info("openSweepstakes() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);

        DalvoVo.getSession();
        FeedManager.showSweepstakes();
    }

    /**
     * Selects the exclusive category once the publisher is ready and nothing is loading. If the
     * publisher is not ready and nothing is loading, it sets needsExclusiveSelect on the session
     * instead. While loading, it does nothing.
     */
    private void openExclusiveContent() {
        log.info("openExclusiveContent()");
        log.debug("isInitialized() " + DalvoVo.getSession().isPublisherReady());
        log.debug("isBusyLoading() " + DalvoVo.getSession().isLoading());

        if (DalvoVo.getSession().isPublisherReady() && !DalvoVo.getSession().isLoading()) {
            // The preference holds a category id, written by the tab listener, and is mapped to an
            // index here. With nothing stored, the first category whose isExclusive() returns true
            // is used.
            int exclusiveIndex = SRUtils.getPreferenceInt("exclusive_cat_selected", -1);

            if(exclusiveIndex < 0) {
                for (int i = 0; i < DalvoVo.getSession().publisher.categories.size(); i++) {
                    if (DalvoVo.getSession().publisher.getCategory(i).isExclusive()) {
                        exclusiveIndex = i;
                        log.debug("Found Exclusive category " + exclusiveIndex + " " + DalvoVo.getSession().publisher.getCategory(exclusiveIndex).name);
                        break;
                    }
                }
            } else {
                log.debug("Selected Exclusive category: " + exclusiveIndex);
                // getCategoryIndex maps the stored id to a position. A result below 0 skips the
                // selection that follows.
                exclusiveIndex = DalvoVo.getSession().getCategoryIndex(exclusiveIndex);
            }

            if (exclusiveIndex >= 0) {
                log.debug("exclusiveIndex: " + exclusiveIndex);

                // selectCategoryIndex runs before setCategoryId, which reads catIndex, and both
                // run before the session's selectCategory.
                selectCategoryIndex(exclusiveIndex);
                setCategoryId(DalvoVo.getSession().getCategory(catIndex).categoryId);

                SRUtils.setPreference("entered_exclusive_section", true);

                DalvoVo.getSession().selectCategory(exclusiveIndex);

                // Now that we've loaded Exclusive section, hide navigation bubble
                MainActivity activity = (MainActivity) getActivity();
                activity.showExclusiveBubble = false;
                activity.exclusiveBubble.setVisibility(View.GONE);

                Bundle params = new Bundle();
                // CategoryID is read from the session's current category, after selectCategory has
                // run.
                params.putInt("CategoryID", DalvoVo.getSession().getCurrentCategory().categoryId);
                SRUtils.logEvent("Open Exclusive Content", params);
            }
        } else {
            if(!DalvoVo.getSession().isLoading()) DalvoVo.getSession().needsExclusiveSelect = true;
        }
    }

    @Override
    public void ready() {
        log.info("ready() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);

        if (!paused) {
            refreshNotifications();

            if(stackId == 300) initExclusiveTabsState();
        }
        updateCategoryView();

        selectCategoryIndex(DalvoVo.getSession().categoryIndex);
        setCategoryId(DalvoVo.getSession().getCategory(catIndex).categoryId);
    }

    /**
     * Builds one tab per exclusive category, only on stack 300 with more than one exclusive index,
     * and only on the first such call. Later calls find tabLayout set and only set its visibility.
     * Each tab carries its category id as its tag. Tab 0 is selected before the listener is
     * attached, so that first selection does not change the session's category.
     */
    private void initExclusiveTabsState() {
        log.info("initExclusiveTabsState()");

        boolean multipleCategories = stackId == 300 && DalvoVo.getSession().exclusiveCategoryIndices.size() > 1;

        if(multipleCategories) {
            if (tabLayout == null) {
                tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);

// Retrieve Exclusive Categories labels
                FeedManager manager = DalvoVo.getSession();

                List<Category> exclusiveCategories = new ArrayList<>();
                for(int index : manager.exclusiveCategoryIndices) {
                    exclusiveCategories.add(manager.getCategory(index));
                }

                for (Category category : exclusiveCategories) {
                    // Each label wraps to two lines and is capped at a quarter of the screen
                    // width, so a long name grows taller rather than wider.
                    TextView tabView = new TextView(SRUtils.getContext());

                    tabView.setText(category.name);
                    tabView.setTextColor(SRUtils.getColor(R.color.fonts_color));
                    tabView.setTypeface(SRUtils.getTypeface("Roboto-Regular.ttf"));
                    tabView.setAllCaps(false);
                    tabView.setGravity(Gravity.CENTER);
                    tabView.setSingleLine(false);
                    tabView.setLines(2);
                    tabView.setMaxWidth(SRUtils.getScreenWidth() / 4);

                    tabLayout.addTab(tabLayout.newTab().setCustomView(tabView).setTag(category.categoryId));
                }

                int initialPos = 0;
                TabLayout.Tab tab = tabLayout.getTabAt(initialPos);
                if (tab != null) {
                    tab.select();
                }
                // Old listeners are removed before this one is added, so only one selection
                // handler reacts to tab changes.
                tabLayout.clearOnTabSelectedListeners();

                tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        log.info("onTabSelected() " + tab.getPosition() + " tag: " + tab.getTag());

                        // The tag set when the tab was built is the category id. It is mapped to
                        // an index for the manager and then stored, so openExclusiveContent and
                        // the restore step below reopen the same category.
                        int categoryId = (Integer) tab.getTag();
                        FeedManager selectedManager = getManager();
                        FeedManager.LOG.info("selectCategoryFromId() - categoryId: " + categoryId);
                        selectedManager.selectCategory(selectedManager.getCategoryIndex(categoryId));

                        SRUtils.setPreference("exclusive_cat_selected", categoryId);
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        log.info("onTabUnselected()");
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        log.info("onTabReselected()");
                    }
                });

                // Restore the previously selected exclusive category tab
                int id = SRUtils.getPreferenceInt("exclusive_cat_selected", -1);

                // A stored tab is restored only when the current category passes isExclusive() and
                // an id was saved. Selecting it fires the listener.
                if (manager.isPublisherReady() && manager.getCurrentCategory().isExclusive() && id >= 0) {
                    log.debug("Exclusive Cat Selected: " + id);

                    for(int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab exclusiveTab = tabLayout.getTabAt(i);
                        if(exclusiveTab != null) {
                            // Every tab whose tag equals the stored id is selected. Selecting an
                            // already selected tab goes to onTabReselected, which only logs.
                            if((int)exclusiveTab.getTag() == id) {
                                exclusiveTab.select();
                            }
                        }
                    }
                }
            }
            // Inside this branch stackId is always 300, so this makes the tabs visible.
            tabLayout.setVisibility( (stackId != 300) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void refreshNotifications() {
        log.info("refreshNotifications() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getManager().isLoading() || !DalvoVo.isUpdateRequired()) return;

                log.info("showBannerMessage()");

                if(bannerState > BANNER_UPDATE || messageLayout == null || !DalvoVo.isConnected()) return;

                messageLayout.clearAnimation();

                Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
                slideIn.setDuration(1000);

                bannerState = BANNER_UPDATE;

                if(!bannerShown) {
                    bannerShown = true;

                    final String url = "market://details?id=com.sr.feedsapp.allclash";
                    // A non-blank message stored under new_version_message is used. A missing or
                    // blank one falls back to the message_new_version string.
                    String message = SRUtils.getPreferenceString("new_version_message", null);
                    if(!SRUtils.isNotBlank(message)) {
                        message = SRUtils.getString(R.string.message_new_version);
                    }
                    TextView text = (TextView) messageLayout.findViewById(R.id.messageLayoutText);
                    text.setText(message);

                    slideIn.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The close and text listeners are attached only after the slide-in
                            // ends, so taps during the 1000 ms animation do nothing.
                            messageLayout.findViewById(R.id.messageLayoutClose).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    hideBannerMessage();
                                    return true;
                                }
                            });

                            if(url != null) {
// Setup Click Listener
                                messageLayout.findViewById(R.id.messageLayoutText).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        log.info("[messageLayout] - onClick()");

                                        // A tap opens the store link for state 0 or BANNER_UPDATE
                                        // and opens sweepstakes for state 1. It then hides the
                                        // banner at once, without the slide-up animation, and
                                        // marks it hidden.
                                        switch(bannerState) {
                                            case 0:
                                            case BANNER_UPDATE: {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                                break;
                                            }
                                            case 1: {
                                                openSweepstakes();
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                        messageLayout.setVisibility(View.GONE);
                                        bannerState = BANNER_HIDDEN;
                                    }
                                });
                            }

                            // A background thread waits TAB_WAIT_TIME seconds (30 s), then hides
                            // the banner on the UI thread. An interrupt only ends the wait early.
                            // If the banner was already hidden, hideBannerMessage returns because
                            // the state is negative.
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(TAB_WAIT_TIME * 1000);
                                    } catch (InterruptedException e) {
                                        log.debug("InterruptedException: " + e.getMessage());
                                    }
                                    // A screen left meanwhile has no activity to post to.
                                    Activity activity = getActivity();
                                    if (activity != null) activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideBannerMessage();
                                        }
                                    });
                                }
                            }.start();
                        }
                    });
                    messageLayout.setVisibility(View.VISIBLE);
                    messageLayout.startAnimation(slideIn);
                }
            }
        });
    }

    /**
     * Slides the banner up over 500 ms and marks it hidden when the animation ends. It returns
     * early when the banner is already hidden or has no layout. If the layout is not visible, no
     * animation starts and bannerState keeps its value.
     */
    private void hideBannerMessage() {
        log.info("hideBannerMessage() " + bannerState);

        if(bannerState < 0 || messageLayout == null) return;

        Animation slideOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        slideOut.setDuration(500);

        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The text's click listener is removed as the slide-up starts, so the link cannot
                // be opened while the banner leaves.
                messageLayout.findViewById(R.id.messageLayoutText).setOnClickListener(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                messageLayout.setVisibility(View.GONE);
                bannerState = BANNER_HIDDEN;
            }
        });
        if(messageLayout.getVisibility() == View.VISIBLE) messageLayout.startAnimation(slideOut);
    }

    @Override
    public void onShow() {
        log.info("cancelLoadNew() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);

        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
            if(handler != null && refreshRunnable != null) handler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Starts the spinner and schedules refreshRunnable after 10000 ms. When the spinner is already
     * running, nothing is scheduled.
     */
    public void showLoadNew() {
        log.info("showLoadNew() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);

        if (swipeRefresh != null && !swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(true);
            if(handler != null && refreshRunnable != null) handler.postDelayed(refreshRunnable, 10000);
        }
    }

    @Override
    public void onHide() {
        log.info("stopScroll() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);
        if(recyclerView != null) recyclerView.stopScroll();
    }

    @Override
    public void onBackPressed() {
        log.info("scrollToTop() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);

        if(recyclerView != null) {
            recyclerView.scrollToPosition(0);
            AppBarLayout appbar = (AppBarLayout) rootView.findViewById(R.id.appbarLayout);
            appbar.setExpanded(true);
        }
    }

    /**
     * Copies the session's feeds into feedAdapter and settles the screen after a load. When paging
     * (loadingMore) brings new items, they are put at the front if loadingNew is set and at the
     * end otherwise; paging with no new items leaves the list unchanged. A full load replaces the
     * list and restores the session's saved list state. An empty session clears the list and shows
     * the no-feeds toast, which needs a current category.
     */
    private void updateAdapters() {
        log.info("updateAdapters()");

        if(!DalvoVo.getSession().getFeeds().isEmpty()) {
            if(DalvoVo.getSession().loadingMore) {
                if (!DalvoVo.getSession().newFeeds.isEmpty()) {
                    // The layout manager's state is captured before the insert and restored after
                    // it, so notifyDataSetChanged does not reset the scroll position.
                    Parcelable currentListState = recyclerView.getLayoutManager().onSaveInstanceState();

                    if (DalvoVo.getSession().loadingNew) {
                        feedAdapter.feeds.addAll(0, DalvoVo.getSession().newFeeds);
                    } else {
                        feedAdapter.feeds.addAll(DalvoVo.getSession().newFeeds);
                    }
                    feedAdapter.notifyDataSetChanged();

                    recyclerView.getLayoutManager().onRestoreInstanceState(currentListState);
                }
            } else {
                // A full reload makes the no-more-feeds toast available again.
                noMoreShown = false;
                feedAdapter.feeds.clear();
                feedAdapter.feeds.addAll(DalvoVo.getSession().getFeeds());
                feedAdapter.notifyDataSetChanged();

                if(DalvoVo.getSession().getListState() != null) recyclerView.getLayoutManager().onRestoreInstanceState(DalvoVo.getSession().getListState());
            }
        } else {
            log.info("updateAdapters() no feeds " + DalvoVo.getSession().step);

            feedAdapter.feeds.clear();
            feedAdapter.notifyDataSetChanged();

            SRUtils.showToast(String.format(SRUtils.getString(R.string.no_feeds_message), DalvoVo.getSession().getCurrentCategory().name));
        }

        // Load bookkeeping resets after the list changes: new loads are allowed again, the spinner
        // stops and both paging flags are cleared.
        DalvoVo.getSession().canLoadNew = true;

        onShow();

        DalvoVo.getSession().loadingMore = false;
        DalvoVo.getSession().loadingFeeds = false;

        FeedManager manager = DalvoVo.getSession();
        // The category's layoutType picks the layout through the buttons' own click handlers, so
        // preferences, analytics, ads and scroll restore run just as for a tap. A type equal to
        // viewType changes nothing, a missing category counts as 0, and a type outside 0 to 2
        // clicks no button.
        switch(manager.getCurrentCategory() == null ? 0 : manager.getCurrentCategory().layoutType) {
            case 0:
                cardButton.callOnClick();
                break;
            case 1:
                gridButton.callOnClick();
                break;
            case 2:
                listButton.callOnClick();
                break;
        }
        // Restyles the filter labels to the session's current filter without starting a reload.
        applyFilter(DalvoVo.getSession().getFilterType(), false);

        recyclerView.setVisibility(View.VISIBLE);

        log.debug("checkDetailViewRedirection()");
    }

    @Override
    public void initProgress() {
        log.info("initProgress() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);
        showLoadNew();
    }

    @Override
    public void showRetryRequest() {
        log.info("showRetryRequest() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);

        onShow();

        if (DalvoVo.isConnected()) {
            if(paused) {
                reloadPending = true;
            } else {
// Show dialog to suggest retrying request
                AlertDialog.Builder b = new AlertDialog.Builder(SRUtils.getContext());

                // With logging enabled, the title also shows the session's current step after a
                // colon, so a failure can be matched to its loading step.
                b.setTitle(SRUtils.getContext().getString(R.string.retry_dialog_title) + (log.enabled ? ": " + DalvoVo.getSession().step : ""));
                b.setMessage(R.string.retry_dialog_message);

                // Retry is the dialog's only button. Tapping it dismisses the dialog and, if still
                // connected, starts the spinner and repeats the request.
                b.setNegativeButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(DalvoVo.isConnected()) {
                            showLoadNew();
                            getManager().retryRequest();
                        }
                    }
                });
                retryDialog = b.create();
                retryDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button btnPositive = retryDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        btnPositive.setTextColor(SRUtils.getColor(R.color.color_accent));

                        Button btnNegative = retryDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        btnNegative.setTextColor(SRUtils.getColor(R.color.color_accent));
                    }
                });
                retryDialog.setCancelable(false);

                // The dialog is shown only while the activity is not finishing, so a closing
                // screen never opens it.
                if (!getActivity().isFinishing()) retryDialog.show();
            }
        }
    }

    @Override
    public void onRefresh() {
        log.info("postSort() catIndex: " + catIndex + " currentIndex: " + DalvoVo.getSession().categoryIndex);

        updateAdapters();

        if(AppBase.ADS_ENABLED && !DalvoVo.getSession().isLoading()) {
// Load Native Ads
            initMoPubNativeAds();
            loadMoPubNativeAds();
        }
    }

    @Override
    public void updateIsOnline(boolean isOnline) {
        log.info("updateIsOnline() " + getConnectionStatus() + " stackId: " + stackId + " catIndex: " + DalvoVo.getSession().categoryIndex);

        super.updateIsOnline(isOnline);

        if(retryDialog != null && retryDialog.isShowing()) retryDialog.dismiss();

        if(isOnline) {
            if (DalvoVo.getSession().isLoading()) {
                log.debug("Do nothing since it's loading");
            } else {
                if (!DalvoVo.getSession().getFeeds().isEmpty() && !DalvoVo.getSession().retryPending) {
                    log.debug("ELSE");

                    int adapterItemCount = (AppBase.ADS_ENABLED && mopubAdapter != null) ? mopubAdapter.getItemCount() : feedAdapter.getItemCount();
                    int totalItemCount = adapterItemCount, lastFeedPosition = 0;

                    switch (viewType) {
                        case 0: {
                            totalItemCount = cardLayoutManager.getItemCount();
                            lastFeedPosition = cardLayoutManager.findLastVisibleItemPosition();
                            break;
                        }
                        case 1: {
                            totalItemCount = gridLayoutManager.getItemCount();
                            lastFeedPosition = gridLayoutManager.findLastVisibleItemPosition();
                            break;
                        }
                        case 2: {
                            totalItemCount = listLayoutManager.getItemCount();
                            lastFeedPosition = listLayoutManager.findLastVisibleItemPosition();
                            break;
                        }
                    }
                    // Uses a two-item margin instead of the scroll listener's one. With 20 items
                    // the threshold is 18, so a last visible position of 18 or 19 loads more.
                    // Scroll direction is not checked here.
                    totalItemCount = totalItemCount - 2;

                    if (lastFeedPosition >= totalItemCount && DalvoVo.getSession().canLoadMore()) {
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(lastFeedPosition);

                        if (holder instanceof FeedAdapter.FooterViewHolder) {
                            log.debug("Make Footer VISIBLE");
                            FeedAdapter.FooterViewHolder foot = (FeedAdapter.FooterViewHolder) holder;
                            foot.setVisibility(View.VISIBLE);
                        }
                        DalvoVo.getSession().loadMoreFeeds();
                    }
                } else {
                    log.debug("Main feeds empty && errorOccurred");

                    DalvoVo.getSession().loadCategoryFeeds();
                }
            }
        } else {
            onShow();
            // Hidden at once, with no slide-up, and marked hidden so a later update notice can
            // show again.
            messageLayout.setVisibility(View.GONE);
            bannerState = BANNER_HIDDEN;
        }
    }

}
