/*
 * Shows a feed's image full screen, either as one zoomable image loaded through Volley or, when
 * the feed has no image URL but a URL list was passed, as a swipeable carousel. onCreate reads the
 * Feed and the optional list from the intent, logs an analytics event, then picks the layout. The
 * isCarousel flag chosen there is later read by the page listeners and by finish(). In carousel
 * mode the page listeners attach a scale listener to the visible page's image view so paging stops
 * while zoomed, and the page index kept in position becomes the result code on finish. In
 * single-image mode a vertical fling closes the screen.
 */
package com.dalvovo.appname;

import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sr.feedsapp.allclash.R;
import com.dalvovo.appname.carousel.CarouselAdapter;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.BaseActivity;
import com.dalvovo.sr.derived.BaseScaleImageView;
import com.dalvovo.sr.derived.SRScaleImageView;
import com.dalvovo.sr.derived.SRViewPager;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.utils.SRUtils;

import java.util.ArrayList;

public class FullscreenImageActivity extends BaseActivity {
    /**
     * URL of the feed's first image; when non-blank it selects single-image mode and is the URL
     * handed to the image loader.
     */
    private String imageUrl;
    /**
     * Set once in onCreate; read by the page listeners and by finish to decide whether to report
     * the page index.
     */
    private boolean isCarousel = false;
    /**
     * Carousel page index: it starts at the feed's priority and is updated by onPageSelected, so
     * finish reports the last page selected.
     */
    private int position;

    private SRScaleImageView imageView;
    SRViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.log.debug("onCreate()");
        if (Build.VERSION.SDK_INT >= 19) {
            // Immersive sticky mode with a stable layout
            getWindow().getDecorView().setSystemUiVisibility(4352);
        }
        setStatusBarColor(SRUtils.getColor(R.color.black));
        Feed feed = (Feed) getIntent().getParcelableExtra("EXTRA_FEED");
        this.imageUrl = feed.getImage(0);
        ArrayList<String> stringArrayList = getIntent().getStringArrayListExtra("EXTRA_URL_ARRAY");
        // The feed's priority doubles as the starting carousel page, so priority 2 opens on the
        // third URL in the list.
        this.position = feed.priority;
        String str = feed.guid;
        // Analytics payload; CategoryID is added only when the session has a current category.
        Bundle bundle = new Bundle();
        bundle.putString("FeedID", str);
        if (DalvoVo.getSession().getCurrentCategory() != null) {
            bundle.putInt("CategoryID", DalvoVo.getSession().getCurrentCategory().categoryId);
        }
        bundle.putString("ImageUrl", this.imageUrl);
        bundle.putString("SourceType", this.sourceTags[feed.socialNetwork]);
        SRUtils.logEvent("Open Fullscreen Image", bundle);
        // Single-image mode wins whenever the feed has an image, even if a URL list was also
        // passed; the list is used only when the image URL is blank.
        if (SRUtils.isNotBlank(this.imageUrl)) {
            this.isCarousel = false;
            setContentView(R.layout.activity_fullscreen_image);
            this.imageView = (SRScaleImageView) findViewById(R.id.fullscreenImageView);
            // MATRIX scale type lets the view place the bitmap through its display matrix, which
            // the loader callback sets later.
            this.imageView.setScaleType(ImageView.ScaleType.MATRIX);
            this.imageView.setOnFlingImageViewListener(new SRScaleImageView.OnFlingImageViewListener() {
                @Override
                public final void onFling(MotionEvent e1, MotionEvent e2, float velocityY) {
                    // Close on a mostly vertical fling, up or down
                    if (!(Math.abs(e1.getX() - e2.getX()) > 250.0f)) {
                        // Horizontal travel over 250 px rules out closing; otherwise vertical
                        // travel over 75 px either way with speed above 200 closes. For example, a
                        // fling from y=600 to y=450 with 40 px of x drift and velocityY -900
                        // finishes through the upward branch.
                        if (e1.getY() - e2.getY() > 75.0f && Math.abs(velocityY) > 200.0f) {
                            FullscreenImageActivity.this.finish();
                        } else if (e2.getY() - e1.getY() > 75.0f && Math.abs(velocityY) > 200.0f) {
                            FullscreenImageActivity.this.finish();
                        }
                    }
                }
            });
        } else if (stringArrayList != null) {
            this.isCarousel = true;
            setContentView(R.layout.activity_fullscreen_viewpager);
        }
        // Carousel mode wires up the pager and returns early; the other path falls through to the
        // image request below.
        if (this.isCarousel) {
            CarouselAdapter adapter = new CarouselAdapter(this, stringArrayList);
            this.viewPager = (SRViewPager) findViewById(R.id.fullscreenCarouselViewPager);
            this.viewPager.setAdapter(adapter);
            // Because the listener is added after this call, the first page gets its scale
            // listener only from a later scroll callback.
            this.viewPager.setCurrentItem(this.position);
            this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageSelected(int position) {
                    // Stored before the lookup so both the tag search below and finish use the
                    // newly selected page.
                    FullscreenImageActivity.this.position = position;
                    SRScaleImageView scaleImageView;
                    if (FullscreenImageActivity.this.isCarousel && FullscreenImageActivity.this.viewPager != null) {
                        // Finds the page's image view by a tag built from the index, e.g.
                        // "TAG_SCALEIMAGEVIEW3" for page 3; the result is null if that page is not
                        // attached.
                        scaleImageView = (SRScaleImageView) FullscreenImageActivity.this.viewPager.findViewWithTag("TAG_SCALEIMAGEVIEW" + FullscreenImageActivity.this.position);
                        // Attaches at most once per view: a view that already has a scale listener
                        // is left alone.
                        if (!(scaleImageView == null || scaleImageView.scaleListener != null)) {
                            scaleImageView.setOnScaleImageViewScaleListener(new SRScaleImageView.OnScaleImageViewScaleListener() {
                                @Override
                                public final void onScaleChanged(float v) {
                                    SRViewPager pager = FullscreenImageActivity.this.viewPager;
                                    boolean z = false;
                                    // Paging is enabled only at a scale of exactly 1.0, so a
                                    // zoomed image takes drags for panning instead of flipping
                                    // pages; zooming back to 1.0 re-enables swiping.
                                    if (v == 1.0f) {
                                        z = true;
                                    }
                                    pager.setPaging(z);
                                }
                            });
                        }
                    }
                }

                @Override
                public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    SRScaleImageView scaleImageView;
                    if (FullscreenImageActivity.this.isCarousel && FullscreenImageActivity.this.viewPager != null) {
                        // Looks up by the stored position field rather than the position
                        // parameter, so it targets the last selected page while scrolling.
                        scaleImageView = (SRScaleImageView) FullscreenImageActivity.this.viewPager.findViewWithTag("TAG_SCALEIMAGEVIEW" + FullscreenImageActivity.this.position);
                        if (!(scaleImageView == null || scaleImageView.scaleListener != null)) {
                            scaleImageView.setOnScaleImageViewScaleListener(new SRScaleImageView.OnScaleImageViewScaleListener() {
                                @Override
                                public final void onScaleChanged(float v) {
                                    SRViewPager pager = FullscreenImageActivity.this.viewPager;
                                    boolean z = false;
                                    if (v == 1.0f) {
                                        z = true;
                                    }
                                    pager.setPaging(z);
                                }
                            });
                        }
                    }
                }

                @Override
                public final void onPageScrollStateChanged(int state) {
                    SRScaleImageView scaleImageView;
                    if (FullscreenImageActivity.this.isCarousel && FullscreenImageActivity.this.viewPager != null) {
                        // The same attach-once step on scroll state changes, which also covers the
                        // page shown before any selection event.
                        scaleImageView = (SRScaleImageView) FullscreenImageActivity.this.viewPager.findViewWithTag("TAG_SCALEIMAGEVIEW" + FullscreenImageActivity.this.position);
                        if (!(scaleImageView == null || scaleImageView.scaleListener != null)) {
                            scaleImageView.setOnScaleImageViewScaleListener(new SRScaleImageView.OnScaleImageViewScaleListener() {
                                @Override
                                public final void onScaleChanged(float v) {
                                    SRViewPager pager = FullscreenImageActivity.this.viewPager;
                                    boolean z = false;
                                    if (v == 1.0f) {
                                        z = true;
                                    }
                                    pager.setPaging(z);
                                }
                            });
                        }
                    }
                }
            });
            return;
        }
        // The 4096 bounds are Volley's maximum width and height, so the bitmap is decoded scaled
        // down to fit within them.
        DalvoVo.getImageLoader().get(this.imageUrl, new ImageLoader.ImageListener() {
            @Override
            public final void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                // Volley can call onResponse with a null bitmap when the image is not cached yet;
                // skipping that call waits for the later one that carries the bitmap.
                if (imageContainer.getBitmap() != null) {
                    FullscreenImageActivity.this.log.debug("[ImageLoader.ImageListener] onResponse() w: " + imageContainer.getBitmap().getWidth() + " h: " + imageContainer.getBitmap().getHeight());
                    try {
                        if (FullscreenImageActivity.this.imageView != null) {
                            // The view's current display matrix is passed back with the bitmap,
                            // and then the display type is set to fit the screen.
                            Matrix displayMatrix = FullscreenImageActivity.this.imageView.getDisplayMatrix();
                            FullscreenImageActivity.this.imageView.setBitmapWithMatrix(imageContainer.getBitmap(), displayMatrix, 1.0f, 5.0f);
                            FullscreenImageActivity.this.imageView.setDisplayType(BaseScaleImageView.DisplayType.FIT_TO_SCREEN);
                        }
                    } catch (NullPointerException e) {
                        // On a NullPointerException the bitmap is set plainly, without the matrix
                        // setup.
                        FullscreenImageActivity.this.log.error(e.getMessage());
                        FullscreenImageActivity.this.imageView.setImageBitmap(imageContainer.getBitmap());
                    }
                }
            }

            @Override
            public final void onErrorResponse(VolleyError error) {
                // Failures are only logged; the screen stays without an image.
                FullscreenImageActivity.this.log.error("[ImageLoader.ImageListener] onErrorResponse() " + error.getMessage() + ", url: " + FullscreenImageActivity.this.imageUrl);
            }
        }, 4096, 4096);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button navigates to the declared parent activity instead of simply
        // finishing.
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        this.log.debug("finish()");
        // Only carousel mode sets a result: the result code is the index of the last page, so the
        // caller can sync its own position; single-image mode leaves the default result.
        if (this.isCarousel) {
            setResult(this.position);
        }
        super.finish();
    }
}
