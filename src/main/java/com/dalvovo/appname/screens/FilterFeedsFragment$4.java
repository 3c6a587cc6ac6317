package com.dalvovo.appname.screens;

import android.view.View;

import com.dalvovo.sr.AppConstants;

/**
 * Click handler that applies CONTENT_UNSEEN to this$0 through the static applyContentStatus.
 */
final class FilterFeedsFragment$4
        implements View.OnClickListener {

    final FilterFeedsFragment this$0;

    FilterFeedsFragment$4(FilterFeedsFragment fragmentfeeds) {
        this$0 = fragmentfeeds;
    }

    @Override
    public final void onClick(View view) {
        FilterFeedsFragment.applyContentStatus(this$0, AppConstants.ContentStatus.CONTENT_UNSEEN);
    }
}
