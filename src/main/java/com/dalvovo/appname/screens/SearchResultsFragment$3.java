package com.dalvovo.appname.screens;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * After every item animation, the empty state and views are refreshed to match the adapter's final
 * contents.
 */
final class SearchResultsFragment$3 extends DefaultItemAnimator
{
  final SearchResultsFragment fragment;

  SearchResultsFragment$3(SearchResultsFragment fragment)
  {
    super();
    this.fragment = fragment;
  }

  public final void onAnimationFinished(RecyclerView.ViewHolder viewHolder)
  {
    fragment.updateEmptyState();
    fragment.refreshViews();
  }
}
