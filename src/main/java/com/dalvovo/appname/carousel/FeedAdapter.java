/*
 * Binds a private copy of a feed list to one row layout chosen by viewType, followed by one
 * trailing footer row. The owner sets viewType once, and it applies to every feed row: type 2
 * inflates the list layout, and any other type inflates the card layout. A tap goes through
 * openFeed, which marks the feed seen and then starts the player, the full-screen image or the
 * detail screen. A long press goes through toggleFavorite, which updates and saves the session's
 * favorites. Both end in notifyItemChanged, so the row rebinds with its new dim or star mark.
 */
package com.dalvovo.appname.carousel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.sr.feedsapp.allclash.R;
import com.dalvovo.appname.FullscreenImageActivity;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.appname.VideoPlayerActivity;
import com.dalvovo.appname.screens.FeedDetailFragment;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.utils.SRUtils;

import java.util.ArrayList;

/**
 * Rows of feeds drawn as cards, grid cells or list rows (view types 0 to 2), followed by a footer
 * (type 3) with the load-more progress. A tap opens the feed and a long press adds or removes it
 * from the favorites.
 */
public final class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Must differ from any value given to viewType, or a feed row would be bound as a footer.
     */
    private static final int TYPE_FOOTER = 3;

    /**
     * The constructor copies the given list, so the caller's list and this one change
     * independently. Owners such as FilterFeedsFragment edit this field directly and then notify.
     */
    public final ArrayList<Feed> feeds;
    /**
     * Left at 0 unless the owner sets it, which gives the card layout.
     */
    public int viewType;
    public MoPubRecyclerAdapter mopubAdapter;
    private final int stackId;

    public FeedAdapter(ArrayList<Feed> feeds, int stackId) {
        this.feeds = new ArrayList<>(feeds);
        this.stackId = stackId;
    }

    @Override
    public int getItemCount() {
        // The extra slot is the footer, so an empty list still reports 1 item.
        return feeds.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 feeds, positions 0 to 4 get viewType and position 5 gets the footer.
        return position == feeds.size() ? TYPE_FOOTER : viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (type == TYPE_FOOTER) {
            return new FooterViewHolder(inflater.inflate(R.layout.feed_footer, parent, false));
        }
        return new FeedViewHolder(inflater.inflate(type == 2 ? R.layout.feed_list : R.layout.feed_card, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            ((FooterViewHolder) holder).setVisibility(View.GONE);
        } else {
            ((FeedViewHolder) holder).bind(feeds.get(position));
        }
    }

    /**
     * Marks the feed seen and opens it: a video in the player, an image full screen, anything
     * else in the detail screen.
     */
    void openFeed(Feed feed, int position) {
        SRUtils.markSeen(feed.guid);
        // Stack 300 is the exclusive section; only there are the position and guid also recorded
        // as viewed.
        if (stackId == 300) {
            DalvoVo.saveExclusiveFeedViewed(position, feed.guid);
        }
        // The cast in the last branch needs this context to be the MainActivity that
        // MainActivity.onCreate registers.
        Context context = SRUtils.getContext();
        // Video is checked first, so a video feed that also has images opens in the player.
        if (feed.isVideo()) {
            context.startActivity(new Intent(context, VideoPlayerActivity.class).putExtra("EXTRA_FEED", feed));
        } else if (feed.hasImages()) {
            context.startActivity(new Intent(context, FullscreenImageActivity.class).putExtra("EXTRA_FEED", feed));
        } else {
            MainActivity activity = (MainActivity) context;
            // The detail opens on the activity's current stack, not on this adapter's stackId.
            activity.openFragment(FeedDetailFragment.newInstance(feed), activity.fragmentStack.stackId);
        }
        // Rebinding the row applies the dimmed title now that the feed is seen.
        notifyItemChanged(position);
    }

    void toggleFavorite(Feed feed, int position) {
        FeedManager session = DalvoVo.getSession();
        // A false result from addFavorite is treated as "already a favorite", so the feed is
        // removed instead. Either way, the favorites list is passed to setSavedFeeds afterwards.
        boolean added = session.addFavorite(feed);
        if (!added) {
            session.removeFavorite(feed);
        }
        session.setSavedFeeds(session.favorites);
        SRUtils.showToast(SRUtils.getString(added ? R.string.favorite_added : R.string.favorite_removed));
        notifyItemChanged(position);
    }

    final class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView titleView;
        private final TextView infoView;
        private final ImageView imageView;
        private final ImageView sourceIcon;
        /**
         * Remembered so that a recycled holder cancels its old load before starting a new one;
         * otherwise a late response could paint the previous feed's image.
         */
        private ImageLoader.ImageContainer imageRequest;

        FeedViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.feedTitle);
            infoView = view.findViewById(R.id.feedInfo);
            imageView = view.findViewById(R.id.feedImage);
            sourceIcon = view.findViewById(R.id.feedSourceIcon);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        void bind(Feed feed) {
            titleView.setText(feed.title);
            // Seen feeds are dimmed and favorites starred.
            titleView.setAlpha(SRUtils.isSeen(feed.guid) ? 0.5f : 1.0f);
            infoView.setText((feed.isSaved() ? "\u2605 " : "") + feed.author + " \u00b7 " + feed.getFormattedDate());
            // A value of -1 means no network icon, and the view is then left as it is.
            if (feed.getSocialNetworkIcon() != -1) {
                sourceIcon.setImageResource(feed.getSocialNetworkIcon());
            }
            if (imageRequest != null) {
                imageRequest.cancelRequest();
            }
            imageView.setVisibility(feed.hasImages() ? View.VISIBLE : View.GONE);
            if (feed.hasImages()) {
                // The placeholder shows until the real bitmap arrives.
                imageView.setImageBitmap(SRUtils.getPlaceholderBitmap());
                imageRequest = SRUtils.loadImage(feed.getImage(0), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
                        // Volley's ImageLoader can answer at once with a null bitmap while the
                        // download is still pending; only a real bitmap replaces the placeholder.
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, false);
            }
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the row was removed or its layout is pending, so the tap is
            // ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                openFeed(feeds.get(getAdapterPosition()), getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                toggleFavorite(feeds.get(getAdapterPosition()), getAdapterPosition());
            }
            // Returning true consumes the long press, so no click fires after it.
            return true;
        }
    }

    public static final class FooterViewHolder extends RecyclerView.ViewHolder {
        private final View progress;

        FooterViewHolder(View view) {
            super(view);
            progress = view.findViewById(R.id.footerProgress);
        }

        public void setVisibility(int visibility) {
            progress.setVisibility(visibility);
        }
    }
}
