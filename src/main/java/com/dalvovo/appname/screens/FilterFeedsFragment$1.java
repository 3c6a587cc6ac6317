package com.dalvovo.appname.screens;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onAnimationsDone after each single item animation, so one batch can trigger it several
 * times.
 */
final class FilterFeedsFragment$1 extends DefaultItemAnimator {

    final FilterFeedsFragment this$0;

    FilterFeedsFragment$1(FilterFeedsFragment fragment) {
        super();
        this$0 = fragment;
    }

    @Override
    public final void onAnimationFinished(RecyclerView.ViewHolder viewholder) {
        this$0.onAnimationsDone();
    }
}
