/*
 * Shows the results of one search query taken from the fragment's arguments and keeps them in step
 * with the session FeedManager. search() records the query, registers this fragment as the
 * controller's searchView and asks for the first page. onRetry, onLoadingChanged and onError then
 * update the adapter's list and the loading and failed flags. Each handler ends with
 * refreshViews() and updateEmptyState(), which derive the visibility of the progress bar, the
 * retry button and the empty text from those flags and the list. Scrolling to the footer requests
 * the next page, and reaching the last result of a finished list shows a toast once per search.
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
import com.dalvovo.appname.OnFeedActionListener;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.derived.SRProgressBar;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.utils.SRUtils;

import java.util.ArrayList;

/**
 * The search screen and the session's searchView: it lists the matching posts, loads the next
 * page at the end of the list, and shows the empty state or a retry button.
 */
public final class SearchResultsFragment extends BaseFeedFragment implements OnFeedActionListener {

    ResultsAdapter resultsAdapter;
    RecyclerView recyclerView;
    String searchQuery;
    /**
     * True once the end-of-results toast has been shown for the current query; search() clears it
     * so that a new or retried search can show the toast again.
     */
    boolean noMoreResultsShown;
    /**
     * Together with failed, decides which of the progress bar, the retry button and the empty text
     * is visible; onRetry sets it, and onLoadingChanged and onError clear it.
     */
    private boolean loading;
    private boolean failed;
    private TextView emptyText;
    private View retryButton;
    private SRProgressBar progress;

    /**
     * The query travels in the arguments under "EXTRA_QUERY" and is read back in onCreateView.
     */
    public static SearchResultsFragment newInstance(String query) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_QUERY", query);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every call goes to the current session, so the fragment keeps no controller reference of its
     * own.
     */
    static FeedManager getSearchController() {
        return DalvoVo.getSession();
    }

    static void onEndReached(SearchResultsFragment fragment) {
        fragment.noMoreResultsShown = true;
    }

    static void retrySearch(SearchResultsFragment fragment) {
        fragment.search(fragment.searchQuery);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView()");
        View rootView = inflater.inflate(R.layout.fragment_search_results, container, false);
        // Fills the base class field, which updateIsOnline shows or hides as connectivity changes.
        noInternetLayout = rootView.findViewById(R.id.noInternetLayout);
        emptyText = rootView.findViewById(R.id.searchEmptyText);
        progress = rootView.findViewById(R.id.searchProgress);
        retryButton = rootView.findViewById(R.id.searchRetryButton);
        retryButton.setOnClickListener(new RetryClickListener(this));

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        resultsAdapter = new ResultsAdapter();
        recyclerView = rootView.findViewById(R.id.searchRecycler);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(resultsAdapter);
        // Re-applies the empty state and the progress and retry views whenever an item animation
        // finishes.
        recyclerView.setItemAnimator(new EmptyStateItemAnimator(this));
        recyclerView.addOnScrollListener(new LoadMoreScrollListener(this, layoutManager));

        // The search runs each time the view is created, always from the first page.
        search(getArguments().getString("EXTRA_QUERY"));
        return rootView;
    }

    /**
     * A fixed tag in place of the base class's per-instance one, so every instance of this screen
     * reports the same tag.
     */
    @Override
    public String getFragmentTag() {
        return "search";
    }

    /**
     * Starts a new search, from its first page.
     */
    public void search(String query) {
        searchQuery = query;
        noMoreResultsShown = false;
        // searchView is set before searchFeeds, so the controller already points at this fragment
        // when the request starts.
        getSearchController().searchView = this;
        getSearchController().searchFeeds(query);
    }

    /**
     * A new search begins: the old results go and the progress shows.
     */
    @Override
    public void onRetry() {
        loading = true;
        failed = false;
        // The old results and the footer are dropped, so the list stays empty until the first page
        // arrives.
        resultsAdapter.results.clear();
        resultsAdapter.hasMoreResults = false;
        resultsAdapter.notifyDataSetChanged();
        refreshViews();
        updateEmptyState();
    }

    /**
     * A page arrived: a first page replaces the results, a further one is appended.
     */
    @Override
    public void onLoadingChanged(boolean hasMore) {
        FeedManager controller = getSearchController();
        // A true loadingMore marks a further page, and only controller.newFeeds is appended;
        // otherwise controller.searchResults is taken as the whole list and replaces what was
        // there.
        if (!controller.loadingMore) {
            resultsAdapter.results.clear();
            resultsAdapter.results.addAll(controller.searchResults);
        } else {
            resultsAdapter.results.addAll(controller.newFeeds);
        }
        // Both controller flags are cleared here once the page has been taken into the adapter.
        controller.loadingMore = false;
        controller.loadingFeeds = false;
        // With hasMore true the adapter adds the footer row, so 20 results give 21 items.
        resultsAdapter.hasMoreResults = hasMore;
        resultsAdapter.notifyDataSetChanged();
        loading = false;
        refreshViews();
        updateEmptyState();
    }

    @Override
    public void onError() {
        getSearchController().loadingMore = false;
        getSearchController().loadingFeeds = false;
        loading = false;
        failed = true;
        // The results are kept. The rebind hides the footer's spinner, because bind() always hides
        // it.
        resultsAdapter.notifyDataSetChanged();
        refreshViews();
        updateEmptyState();
    }

    void updateEmptyState() {
        // The empty text stands only for "no matches": it stays hidden while a request runs and
        // after a failure, when the progress bar or the retry button shows instead.
        emptyText.setVisibility(resultsAdapter.results.isEmpty() && !loading && !failed ? View.VISIBLE : View.GONE);
    }

    void refreshViews() {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        retryButton.setVisibility(failed ? View.VISIBLE : View.GONE);
    }

    /**
     * The results, followed by a footer row with the next page's progress while more can load.
     */
    static final class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultViewHolder> {
        final ArrayList<Feed> results = new ArrayList<>();
        boolean hasMoreResults;

        @Override
        public int getItemCount() {
            // When present, the footer row sits at position results.size().
            return results.size() + (hasMoreResults ? 1 : 0);
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ResultViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            // The footer position has no feed, so bind() gets null.
            holder.bind(position < results.size() ? results.get(position) : null);
        }

        static final class ResultViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView infoView;
            private final View progressView;

            ResultViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.resultTitle);
                infoView = view.findViewById(R.id.resultInfo);
                progressView = view.findViewById(R.id.resultProgress);
            }

            /**
             * A null feed makes the row the footer.
             */
            void bind(Feed feed) {
                titleView.setVisibility(feed == null ? View.GONE : View.VISIBLE);
                infoView.setVisibility(feed == null ? View.GONE : View.VISIBLE);
                // The spinner is hidden on each bind because holders are reused; the scroll
                // listener turns it on only for the footer, after it requests a page.
                setProgressVisibility(View.GONE);
                if (feed != null) {
                    titleView.setText(feed.title);
                    infoView.setText(feed.author + " \u00b7 " + feed.getFormattedDate());
                }
            }

            void setProgressVisibility(int visibility) {
                progressView.setVisibility(visibility);
            }
        }
    }

    /**
     * Requests the next page when the footer comes into view on a downward scroll, and shows the
     * end-of-results toast when the last result of a complete list is visible.
     */
    static final class LoadMoreScrollListener extends RecyclerView.OnScrollListener
    {
        final SearchResultsFragment fragment;
        final LinearLayoutManager manager;
        LoadMoreScrollListener(SearchResultsFragment fragment, LinearLayoutManager layoutManager)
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
            // With 20 results and more to come, itemCount is 21; when the footer at position 20 is
            // the last visible row, currentPosition is 21, and 21 <= 21 holds. dy > 0 limits this
            // to downward scrolls, and nothing is requested while the controller reports
            // isLoading().
            if( itemCount <= currentPosition && fragment.resultsAdapter.hasMoreResults  && dy > 0 && !SearchResultsFragment.getSearchController().isLoading()  ) { 
                SearchResultsFragment.getSearchController().searchMoreFeeds(fragment.searchQuery);
                // currentPosition - 1 is the footer's adapter position. The holder is null when
                // that row is not laid out, and the instanceof check skips that case; the 0 passed
                // below is View.VISIBLE.
                RecyclerView.ViewHolder footerViewHolder = fragment.recyclerView.findViewHolderForAdapterPosition(currentPosition-1);
                if(footerViewHolder instanceof SearchResultsFragment.ResultsAdapter.ResultViewHolder) {
                    ((SearchResultsFragment.ResultsAdapter.ResultViewHolder) footerViewHolder).setProgressVisibility(0);
                } 
            }

            // Without a footer, currentPosition is the last visible position, so 7 results with
            // position 6 last visible give 6 == 7 - 1. This check runs on a scroll in either
            // direction; noMoreResultsShown limits it to one toast per search, and an empty list
            // gets no toast.
            if(currentPosition == itemCount - 1 && !fragment.resultsAdapter.hasMoreResults && ! fragment.noMoreResultsShown && !fragment.resultsAdapter.results.isEmpty()) { 
                SearchResultsFragment.onEndReached(fragment);
                // The current query is formatted into the no-more-results string.
                SRUtils.showToast(String.format(SRUtils.getString(R.string.search_no_more_results), fragment.searchQuery));
            }

        }
    }

    static final class EmptyStateItemAnimator extends DefaultItemAnimator
    {
        final SearchResultsFragment fragment;

        EmptyStateItemAnimator(SearchResultsFragment fragment)
        {
            super();
            this.fragment = fragment;
        }

        /**
         * Runs after each item animation, so the empty text and the progress and retry views match
         * the list once adds and removals have finished animating.
         */
        public final void onAnimationFinished(RecyclerView.ViewHolder viewHolder)
        {
            fragment.updateEmptyState();
            fragment.refreshViews();
        }
    }

    static final class RetryClickListener implements View.OnClickListener
    {
        final SearchResultsFragment fragment;

        RetryClickListener(SearchResultsFragment fragment)
        {
            this.fragment = fragment;
        }

        /**
         * Reruns the stored query through search(), which also clears noMoreResultsShown.
         */
        public final void onClick(View view)
        {
            SearchResultsFragment.retrySearch(fragment);
        }
    }
}
