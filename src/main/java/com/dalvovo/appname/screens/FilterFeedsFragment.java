/*
 * Builds a filterable list from the session's feeds. refresh merges the favorites with every
 * category's loaded feeds, keeps those matching contentStatus, sorts them with the current
 * comparator and loads them into a FeedAdapter in list layout. Status buttons change contentStatus
 * through applyContentStatus, and sort buttons change the comparator through onClick; both then
 * rerun refresh, which also recolours all the buttons. refresh runs again whenever the screen is
 * reshown, so seen and favorite marks changed while a feed was open show up. The empty-state text
 * follows adapter.feeds, checked after each refresh and after each item animation.
 */
package com.dalvovo.appname.screens;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.appname.carousel.FeedAdapter;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.utils.SRUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * The Offline category: the feeds at hand, favorites first and then this session's loaded feeds,
 * filtered by content status and sorted by title, oldest or newest first.
 */
public final class FilterFeedsFragment extends BaseFeedFragment implements View.OnClickListener {

    /**
     * The order matters: refresh highlights STATUS_BUTTONS[contentStatus - 1], so a status value
     * of 1 selects the first button, 2 the second, and so on.
     */
    private static final int[] STATUS_BUTTONS = {R.id.statusAll, R.id.statusViewed, R.id.statusUnseen, R.id.statusBookmarked};
    private static final int[] SORT_BUTTONS = {R.id.sortTitle, R.id.sortOldest, R.id.sortNewest};

    private View rootView;
    private FeedAdapter adapter;
    private int contentStatus = ContentStatus.CONTENT_ALL;
    /**
     * These start in step, both on newest-first, so the first refresh highlights sortNewest.
     */
    private int sortButton = R.id.sortNewest;
    private Comparator comparator = new NewestFirstComparator(this);

    /**
     * This is static, and the four status listeners call it with their own constant.
     */
    static void applyContentStatus(FilterFeedsFragment fragment, int contentStatus) {
        fragment.contentStatus = contentStatus;
        fragment.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_filter_feeds, container, false);
        noInternetLayout = rootView.findViewById(R.id.noInternetLayout);

        // The adapter starts empty; refresh fills its feeds list in place.
        adapter = new FeedAdapter(new ArrayList<Feed>(), stackId);
        // View type 2 selects FeedAdapter's list-row layout.
        adapter.viewType = 2;
        RecyclerView recyclerView = rootView.findViewById(R.id.filterRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new AnimationsDoneAnimator(this));
        recyclerView.setAdapter(adapter);

        rootView.findViewById(R.id.statusAll).setOnClickListener(new StatusAllClickListener(this));
        rootView.findViewById(R.id.statusViewed).setOnClickListener(new StatusViewedClickListener(this));
        rootView.findViewById(R.id.statusUnseen).setOnClickListener(new StatusUnseenClickListener(this));
        rootView.findViewById(R.id.statusBookmarked).setOnClickListener(new StatusBookmarkedClickListener(this));
        // All three sort buttons share this fragment's onClick, which tells them apart by view id.
        for (int id : SORT_BUTTONS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
        // refresh uses rootView and adapter, so it must run after both are set.
        refresh();
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Back from an opened feed: its seen and favorite marks may have changed.
        if (!hidden) {
            refresh();
        }
    }

    /**
     * A sort button picks its comparator.
     */
    @Override
    public void onClick(View v) {
        // The remembered id is used by refresh to highlight the chosen sort button.
        sortButton = v.getId();
        if (sortButton == R.id.sortTitle) {
            comparator = new HeadlineComparator(this);
        } else if (sortButton == R.id.sortOldest) {
            comparator = new OldestFirstComparator(this);
        } else {
            // Any other id, which here is only sortNewest, falls back to newest first.
            comparator = new NewestFirstComparator(this);
        }
        refresh();
    }

    @SuppressWarnings("unchecked")
    void refresh() {
        FeedManager manager = getManager();
        // Favorites go in first. Because Collections.sort is stable, a favorite and a loaded feed
        // with equal sort keys keep that order.
        ArrayList<Feed> feeds = new ArrayList<>(manager.favorites);
        for (int i = 0; i < manager.feedsByCategory.size(); i++) {
            for (Feed feed : manager.feedsByCategory.valueAt(i)) {
                // Duplicates are detected with contains, which relies on Feed.equals; the first
                // copy seen, from favorites or an earlier category, is the one kept.
                if (!feeds.contains(feed)) {
                    feeds.add(feed);
                }
            }
        }
        // The adapter's final list is cleared and refilled rather than replaced.
        adapter.feeds.clear();
        for (Feed feed : feeds) {
            if (hasStatus(feed, manager)) {
                adapter.feeds.add(feed);
            }
        }
        Collections.sort(adapter.feeds, comparator);
        adapter.notifyDataSetChanged();
        // A full data-set change runs no item animations, so the empty state is updated here
        // directly.
        onAnimationsDone();

        for (int id : STATUS_BUTTONS) {
            highlight(id, id == STATUS_BUTTONS[contentStatus - 1]);
        }
        for (int id : SORT_BUTTONS) {
            highlight(id, id == sortButton);
        }
    }

    private boolean hasStatus(Feed feed, FeedManager manager) {
        // CONTENT_ALL and any other value fall through to the default and keep every feed.
        switch (contentStatus) {
            case ContentStatus.CONTENT_VIEWED:
                return SRUtils.isSeen(feed.guid);
            case ContentStatus.CONTENT_UNSEEN:
                return !SRUtils.isSeen(feed.guid);
            case ContentStatus.CONTENT_BOOKMARKED:
                // Bookmarked means present in the session's favorites list, the same list that
                // toggleFavorite changes.
                return manager.favorites.contains(feed);
            default:
                return true;
        }
    }

    private void highlight(int buttonId, boolean active) {
        ((TextView) rootView.findViewById(buttonId)).setTextColor(SRUtils.getColor(active ? R.color.filters_active : R.color.filters_color));
    }

    /**
     * Shows the empty state when no feed is left.
     */
    void onAnimationsDone() {
        rootView.findViewById(R.id.filterEmptyText).setVisibility(adapter.feeds.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Calls onAnimationsDone after each single item animation, so one batch can trigger it several
     * times.
     */
    static final class AnimationsDoneAnimator extends DefaultItemAnimator {

        /**
         * The fragment reference is what lets each finished animation update that screen's empty
         * state.
         */
        final FilterFeedsFragment fragment;

        AnimationsDoneAnimator(FilterFeedsFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public final void onAnimationFinished(RecyclerView.ViewHolder viewholder) {
            fragment.onAnimationsDone();
        }
    }

    /**
     * Click handler that applies CONTENT_ALL to fragment through the static applyContentStatus.
     */
    static final class StatusAllClickListener
            implements View.OnClickListener {

        final FilterFeedsFragment fragment;

        StatusAllClickListener(FilterFeedsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            FilterFeedsFragment.applyContentStatus(fragment, AppConstants.ContentStatus.CONTENT_ALL);
        }
    }

    /**
     * Click handler that applies CONTENT_VIEWED to fragment through the static applyContentStatus.
     */
    static final class StatusViewedClickListener
            implements View.OnClickListener {

        final FilterFeedsFragment fragment;

        StatusViewedClickListener(FilterFeedsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            FilterFeedsFragment.applyContentStatus(fragment, AppConstants.ContentStatus.CONTENT_VIEWED);
        }
    }

    /**
     * Click handler that applies CONTENT_UNSEEN to fragment through the static applyContentStatus.
     */
    static final class StatusUnseenClickListener
            implements View.OnClickListener {

        final FilterFeedsFragment fragment;

        StatusUnseenClickListener(FilterFeedsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            FilterFeedsFragment.applyContentStatus(fragment, AppConstants.ContentStatus.CONTENT_UNSEEN);
        }
    }

    /**
     * Click handler that applies CONTENT_BOOKMARKED to fragment through the static applyContentStatus.
     */
    static final class StatusBookmarkedClickListener
            implements View.OnClickListener {

        final FilterFeedsFragment fragment;

        StatusBookmarkedClickListener(FilterFeedsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onClick(View view) {
            FilterFeedsFragment.applyContentStatus(fragment, AppConstants.ContentStatus.CONTENT_BOOKMARKED);
        }
    }

    /**
     * Orders feeds by headline in ascending String.compareTo order, which is case-sensitive.
     */
    static final class HeadlineComparator
            implements Comparator {

        final FilterFeedsFragment fragment;

        HeadlineComparator(FilterFeedsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final int compare(Object first, Object second) {
            Feed feed = (Feed)first;
            Feed feed1 = (Feed)second;
            return feed.getHeadline().compareTo(feed1.getHeadline());
        }
    }

    /**
     * Oldest first by timestampMillis. Wrapping the values in Date compares the same millisecond
     * values.
     */
    static final class OldestFirstComparator
            implements Comparator {

        final FilterFeedsFragment fragment;

        OldestFirstComparator(FilterFeedsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final int compare(Object first, Object second) {
            Feed feed = (Feed)first;
            Feed feed1 = (Feed)second;
            // For feeds at 1000 and 2000 ms, this compares Date(1000) to Date(2000) and gets a
            // negative result, so the 1000 ms feed sorts first.
            return (new Date(feed.timestampMillis)).compareTo(new Date(feed1.timestampMillis));
        }
    }

    /**
     * Newest first by timestampMillis. The arguments are swapped relative to the oldest-first
     * comparator.
     */
    static final class NewestFirstComparator
            implements Comparator {

        final FilterFeedsFragment fragment;

        NewestFirstComparator(FilterFeedsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final int compare(Object first, Object second) {
            Feed feed = (Feed)first;
            Feed feed1 = (Feed)second;
            // For the same feeds, this compares Date(2000) to Date(1000) and gets a positive
            // result, so the 2000 ms feed sorts first.
            return (new Date(feed1.timestampMillis)).compareTo(new Date(feed.timestampMillis));
        }
    }
}
