package com.dalvovo.appname.screens;

import com.dalvovo.sr.entities.Feed;

import java.util.Comparator;
import java.util.Date;

/**
 * Oldest first by timestampMillis. Wrapping the values in Date compares the same millisecond
 * values.
 */
final class FilterFeedsFragment$7
        implements Comparator {

    final FilterFeedsFragment this$0;

    FilterFeedsFragment$7(FilterFeedsFragment fragmentfeeds) {
        this$0 = fragmentfeeds;
    }

    @Override
    public final int compare(Object first, Object second) {
        Feed feed = (Feed)first;
        Feed feed1 = (Feed)second;
        return (new Date(feed.timestampMillis)).compareTo(new Date(feed1.timestampMillis));
    }
}
