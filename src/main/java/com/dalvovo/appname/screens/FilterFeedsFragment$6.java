package com.dalvovo.appname.screens;

import com.dalvovo.sr.entities.Feed;

import java.util.Comparator;

/**
 * Orders feeds by link in ascending String.compareTo order, which is case-sensitive.
 */
final class FilterFeedsFragment$6
        implements Comparator {

    final FilterFeedsFragment this$0;

    FilterFeedsFragment$6(FilterFeedsFragment fragmentfeeds) {
        this$0 = fragmentfeeds;
    }

    @Override
    public final int compare(Object first, Object second) {
        Feed feed = (Feed)first;
        Feed feed1 = (Feed)second;
        return feed.getLink().compareTo(feed1.getLink());
    }
}
