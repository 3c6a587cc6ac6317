package com.dalvovo.appname.screens;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.appname.carousel.FeedAdapter;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.utils.SRUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The Offline category: the feeds at hand, favorites first and then this session's loaded feeds,
 * filtered by content status and sorted by title, oldest or newest first.
 */
public final class FilterFeedsFragment extends BaseFeedFragment implements View.OnClickListener {

    private static final int[] STATUS_BUTTONS = {R.id.statusAll, R.id.statusViewed, R.id.statusUnseen, R.id.statusBookmarked};
    private static final int[] SORT_BUTTONS = {R.id.sortTitle, R.id.sortOldest, R.id.sortNewest};

    private View rootView;
    private FeedAdapter adapter;
    private int contentStatus = ContentStatus.CONTENT_ALL;
    private int sortButton = R.id.sortNewest;
    private Comparator comparator = new FilterFeedsFragment$8(this);

    static void applyContentStatus(FilterFeedsFragment fragment, int contentStatus) {
        fragment.contentStatus = contentStatus;
        fragment.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_filter_feeds, container, false);
        noInternetLayout = rootView.findViewById(R.id.noInternetLayout);

        adapter = new FeedAdapter(new ArrayList<Feed>(), stackId);
        adapter.viewType = 2;
        RecyclerView recyclerView = rootView.findViewById(R.id.filterRecycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new FilterFeedsFragment$1(this));
        recyclerView.setAdapter(adapter);

        rootView.findViewById(R.id.statusAll).setOnClickListener(new FilterFeedsFragment$2(this));
        rootView.findViewById(R.id.statusViewed).setOnClickListener(new FilterFeedsFragment$3(this));
        rootView.findViewById(R.id.statusUnseen).setOnClickListener(new FilterFeedsFragment$4(this));
        rootView.findViewById(R.id.statusBookmarked).setOnClickListener(new FilterFeedsFragment$5(this));
        for (int id : SORT_BUTTONS) {
            rootView.findViewById(id).setOnClickListener(this);
        }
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
        sortButton = v.getId();
        if (sortButton == R.id.sortTitle) {
            comparator = new FilterFeedsFragment$6(this);
        } else if (sortButton == R.id.sortOldest) {
            comparator = new FilterFeedsFragment$7(this);
        } else {
            comparator = new FilterFeedsFragment$8(this);
        }
        refresh();
    }

    @SuppressWarnings("unchecked")
    void refresh() {
        FeedManager manager = getManager();
        ArrayList<Feed> feeds = new ArrayList<>(manager.favorites);
        for (int i = 0; i < manager.feedsByCategory.size(); i++) {
            for (Feed feed : manager.feedsByCategory.valueAt(i)) {
                if (!feeds.contains(feed)) {
                    feeds.add(feed);
                }
            }
        }
        adapter.feeds.clear();
        for (Feed feed : feeds) {
            if (hasStatus(feed, manager)) {
                adapter.feeds.add(feed);
            }
        }
        Collections.sort(adapter.feeds, comparator);
        adapter.notifyDataSetChanged();
        onAnimationsDone();

        for (int id : STATUS_BUTTONS) {
            highlight(id, id == STATUS_BUTTONS[contentStatus - 1]);
        }
        for (int id : SORT_BUTTONS) {
            highlight(id, id == sortButton);
        }
    }

    private boolean hasStatus(Feed feed, FeedManager manager) {
        switch (contentStatus) {
            case ContentStatus.CONTENT_VIEWED:
                return SRUtils.isSeen(feed.guid);
            case ContentStatus.CONTENT_UNSEEN:
                return !SRUtils.isSeen(feed.guid);
            case ContentStatus.CONTENT_BOOKMARKED:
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
}
