package com.dalvovo.appname.screens;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.sr.utils.SRUtils;

/**
 * Scroll listener that asks the search controller for the next page of results when the user
 * scrolls down to the end of the list.
 */
final class SearchResultsFragment$2 extends RecyclerView.OnScrollListener
{
  final SearchResultsFragment fragment;
  final LinearLayoutManager manager;
  SearchResultsFragment$2(SearchResultsFragment fragment, LinearLayoutManager layoutManager)
  {
    super();
    this.fragment = fragment;
    manager = layoutManager;
  }

  public final void onScrolled(RecyclerView recyclerView, int dx, int dy)
  {
    super.onScrolled(recyclerView, dx, dy);
    int itemCount = manager.getItemCount();
    // the footer row counts as one extra item while more results can be loaded
    int currentPosition = manager.findLastVisibleItemPosition() + (fragment.resultsAdapter.hasMoreResults ? 1 : 0);
    // Example: with more results pending and 20 items, a last visible position of 19 becomes 20,
    // so loading starts. dy > 0 limits this to downward scrolls, and isLoading() blocks duplicate
    // requests.
    if( itemCount <= currentPosition && fragment.resultsAdapter.hasMoreResults  && dy > 0 && !SearchResultsFragment.getSearchController().isLoading()  ) { 
      SearchResultsFragment.getSearchController().searchMoreFeeds(fragment.searchQuery);
      RecyclerView.ViewHolder footerViewHolder = fragment.recyclerView.findViewHolderForAdapterPosition(currentPosition-1);
      if(footerViewHolder instanceof SearchResultsFragment.ResultsAdapter.ResultViewHolder) {
        ((SearchResultsFragment.ResultsAdapter.ResultViewHolder) footerViewHolder).setProgressVisibility(0);
      } 
    }
    
    // With no pending results there is no +1, so the last row is at itemCount - 1.
    // noMoreResultsShown and the empty check keep the toast from repeating or appearing for an
    // empty list.
    if(currentPosition == itemCount - 1 && !fragment.resultsAdapter.hasMoreResults && ! fragment.noMoreResultsShown && !fragment.resultsAdapter.results.isEmpty()) { 
    	SearchResultsFragment.onEndReached(fragment);
    	SRUtils.showToast(String.format(SRUtils.getString(R.string.search_no_more_results), fragment.searchQuery));
    }
    
  }
}
