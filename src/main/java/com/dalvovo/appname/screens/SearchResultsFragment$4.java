package com.dalvovo.appname.screens;

import android.view.View;

/**
 * Click handler that reruns the search through retrySearch.
 */
final class SearchResultsFragment$4 implements View.OnClickListener
{
  final SearchResultsFragment fragment;

  SearchResultsFragment$4(SearchResultsFragment fragment)
  {
    this.fragment = fragment;
  }

  public final void onClick(View paramView)
  {
    SearchResultsFragment.retrySearch(fragment);
  }
}
