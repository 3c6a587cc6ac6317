/*
 * Supplies ViewPager pages that each show one image from a list of URLs, loaded through the shared
 * Volley ImageLoader from DalvoVo. instantiateItem inflates either a matrix-scaled fullscreen
 * layout or a plain carousel layout, chosen by the fullscreen flag. It then starts an asynchronous
 * image request, adds the page to the container and returns the page view itself as the key
 * object. isViewFromObject depends on that identity, and destroyItem removes the same view. In the
 * carousel layout a tap opens FullscreenImageActivity with the whole URL list and the tapped
 * index.
 */
package com.dalvovo.appname.carousel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sr.feedsapp.allclash.R;
import com.dalvovo.appname.FullscreenImageActivity;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.SRScaleImageView;
import com.dalvovo.sr.derived.BaseScaleImageView;
import com.dalvovo.sr.utils.Logger;

import java.util.ArrayList;

public final class CarouselAdapter extends PagerAdapter implements AppConstants
{

    private static final Logger log = new Logger ("CarouselAdapter");

    /**
     * Used both to get the inflater and, cast to Activity, to start the fullscreen screen, so it
     * must be an Activity whenever carousel pages can be tapped.
     */
    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Page count and each page's image come from this list by index, and the whole list is passed
     * on to the fullscreen screen.
     */
    private ArrayList<String> imageUrls;
    /**
     * These view fields are overwritten for every new page, so once instantiateItem returns they
     * refer to the most recently created page, not to any given position.
     */
    private SRScaleImageView scaleImageView;
    private ImageView carouselImageView;

    private FrameLayout frameLayout;

    /**
     * Selects the layout in instantiateItem; the constructor sets it to true.
     */
    private boolean fullscreen = false;


    public CarouselAdapter(final Context context, final ArrayList<String> imageUrls)
    {
        this.context = context;
        this.imageUrls = imageUrls;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fullscreen = true;
    }


    @Override
    public int getCount ()
    {
        // An empty list gives zero pages; a null list throws NullPointerException here.
        return this.imageUrls.size ();
    }


    @Override
    public boolean isViewFromObject (final View view, final Object object)
    {
        // Holds only because instantiateItem returns the page view itself as its key.
        return view == object;
    }


    @Override
    public Object instantiateItem (ViewGroup container, final int position)
    {
        if (this.fullscreen) {
            frameLayout = (FrameLayout) this.inflater.inflate (R.layout.activity_fullscreen_image, container, false);

            scaleImageView = (SRScaleImageView) frameLayout.findViewById (R.id.fullscreenImageView);
            // MATRIX scale type makes the view draw through its own matrix instead of a fixed fit.
            scaleImageView.setScaleType (ImageView.ScaleType.MATRIX);
            // The tag includes the position, so page 3 gets "TAG_SCALEIMAGEVIEW3" and each page's
            // view carries a distinct tag.
            scaleImageView.setTag ("TAG_SCALEIMAGEVIEW" + position);

            // The image arrives asynchronously, so keep this page's own view for the callback
            final SRScaleImageView itemImageView = scaleImageView;

            final String url = this.imageUrls.get (position);
            DalvoVo.getImageLoader ().get (url, new ImageLoader.ImageListener ()
            {
                @Override
                public void onResponse (final ImageLoader.ImageContainer response, final boolean isImmediate)
                {
                    // Volley can call onResponse once with a null bitmap when the image is not
                    // cached yet and again when it has loaded, so only a real bitmap is applied.
                    if (response.getBitmap () != null) {
                        try {
                            if (itemImageView == null) return;
                            final Matrix displayMatrix = itemImageView.getDisplayMatrix ();
                            // Shows the bitmap with the view's current display matrix; if this
                            // path throws NullPointerException, the catch falls back to a plain
                            // setImageBitmap.
                            itemImageView.setBitmapWithMatrix (response.getBitmap (), displayMatrix, 1, 5);
                            itemImageView.setDisplayType (BaseScaleImageView.DisplayType.FIT_TO_SCREEN);
                        }
                        catch (NullPointerException npe) {
                            log.logDebug ( npe.getMessage());
                            itemImageView.setImageBitmap (response.getBitmap ());
                        }
                    }
                }


                @Override
                public void onErrorResponse (final VolleyError error)
                {
                    // Only logs the failure, so the page stays without an image.
                    log.logDebug ("[instantiateItem] FULLSCREEN setImage() onErrorResponse() " + error.getMessage () + ", url: " + imageUrls.get (position) + ", so change to FullTitle" );
                }
            });
        }
        else {
            frameLayout = (FrameLayout) this.inflater.inflate (R.layout.carousel_image, container, false);

            carouselImageView = (ImageView) frameLayout.findViewById (R.id.carouselImageView);

            // The tapped page's own view, since frameLayout moves on to later pages.
            final FrameLayout page = frameLayout;
            carouselImageView.setOnClickListener (new View.OnClickListener ()
            {
                @Override
                public void onClick (final View v)
                {
                    final Intent intent = new Intent (context, FullscreenImageActivity.class);
                    intent.putExtra ("EXTRA_URL_ARRAY", imageUrls);
                    intent.putExtra ("EXTRA_INDEX", position);
                    // The scale-up animation starts from the page's rectangle in its parent; a
                    // page at x=720 with width 720 grows from that area. The result returns to the
                    // hosting activity under request code 400.
                    final ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation (page, (int) page.getX (), (int) page.getY (), page.getWidth (), page.getHeight ());
                    ((Activity) context).startActivityForResult (intent, 400, opts.toBundle ());
                }
            });

            // The image arrives asynchronously, so keep this page's own view for the callback
            final ImageView itemImageView = carouselImageView;

            final String url = this.imageUrls.get (position);
            DalvoVo.getImageLoader ().get (url, new ImageLoader.ImageListener ()
            {
                @Override
                public void onResponse (final ImageLoader.ImageContainer response, final boolean isImmediate)
                {
                    if (response.getBitmap () != null) {
                        // Sets the bitmap on the view captured for this page, not on the shared
                        // field.
                        itemImageView.setImageBitmap (response.getBitmap ());
                    }
                }


                @Override
                public void onErrorResponse (final VolleyError error)
                {
                    log.logDebug ("[instantiateItem] setImage() onErrorResponse() " + error.getMessage () + ", url: " + imageUrls.get (position) + ", so change to FullTitle" );
                }
            });
        }

        // PagerAdapter needs the page added to the container before it is returned as the key.
        container.addView (frameLayout);
        return frameLayout;
    }


    @Override
    public void destroyItem (final ViewGroup container, final int position, final Object object)
    {
        // The object is the FrameLayout that instantiateItem returned, so the cast holds and this
        // undoes its addView.
        container.removeView ((FrameLayout) object);
    }


}
