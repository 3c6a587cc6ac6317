/*
 * Shows one feed passed in its arguments. newInstance packs the Feed under EXTRA_FEED, and
 * onCreateView unpacks it, installs this screen's toolbar as the action bar, and fills the header
 * and a WebView. Because MainActivity hides its main toolbar whenever another bar is installed,
 * this toolbar replaces it until back navigation restores it. The toolbar's home button is routed
 * to the activity's back handling.
 */
package com.dalvovo.appname.screens;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.utils.SRUtils;

/**
 * One feed on the detail layout: its title, author, category and date, and its content.
 */
public final class FeedDetailFragment extends BaseFeedFragment {

    public static FeedDetailFragment newInstance(Feed feed) {
        FeedDetailFragment fragment = new FeedDetailFragment();
        Bundle args = new Bundle();
        // This is the same key onCreateView reads back, and the same one FeedAdapter uses for the
        // player and image activities.
        args.putParcelable("EXTRA_FEED", feed);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.debug("onCreateView()");
        // Without this call, onOptionsItemSelected would not receive the toolbar's home item.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_feed_detail, container, false);
        noInternetLayout = rootView.findViewById(R.id.noInternetLayout);
        Feed feed = getArguments().getParcelable("EXTRA_FEED");

        Toolbar toolbar = rootView.findViewById(R.id.detailToolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) rootView.findViewById(R.id.toolbarTitle)).setText(feed.category.name);
        toolbar.setNavigationIcon(SRUtils.loadTintedDrawable(R.drawable.ic_action_arrow_back, R.color.icons_default_color));

        TextView titleView = rootView.findViewById(R.id.textViewTitle);
        titleView.setTypeface(SRUtils.getTypeface("Roboto-Medium.ttf"));
        titleView.setText(feed.title);
        ((TextView) rootView.findViewById(R.id.textViewAuthor)).setText(feed.author);
        ((TextView) rootView.findViewById(R.id.textViewDesc)).setText(feed.getFormattedDate());
        // The RSS author line and the version view are unused on this screen and hidden.
        rootView.findViewById(R.id.textViewRSSAuthor).setVisibility(View.GONE);
        rootView.findViewById(R.id.version).setVisibility(View.GONE);

        WebView webView = rootView.findViewById(R.id.feedWebView);
        // With the asset base URL, the relative href style.css loads from the app's assets; the
        // feed content is inserted as raw HTML inside the body.
        webView.loadDataWithBaseURL("file:///android_asset/", "<html><head><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" /></head><body>"
                + feed.content + "</body></html>", "text/html", "UTF-8", null);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routing home to onBackPressed pops this screen, and MainActivity then restores its
            // main toolbar.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
