package com.dalvovo.appname.screens;

import com.dalvovo.sr.entities.Feed;

import java.util.Comparator;
import java.util.Date;

/**
 * Newest first by timestampMillis. The arguments are swapped relative to the oldest-first
 * comparator.
 */
final class FilterFeedsFragment$8
        implements Comparator {

    final FilterFeedsFragment this$0;

    FilterFeedsFragment$8(FilterFeedsFragment fragmentfeeds) {
        this$0 = fragmentfeeds;
    }

    @Override
    public final int compare(Object first, Object second) {
        Feed feed = (Feed)first;
        Feed feed1 = (Feed)second;
        return (new Date(feed1.timestampMillis)).compareTo(new Date(feed.timestampMillis));
    }
}
