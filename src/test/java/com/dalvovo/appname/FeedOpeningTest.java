/*
 * Drives the running app under Robolectric to check what opening a home-list row does. Each test
 * starts the app, taps or long-presses a row, and then either reads the intent the tap queued and
 * builds the requested activity from it, or inspects the fragment now on the fragment stack.
 * Touches are built as MotionEvent sequences so the scaling image view, the pager and the fling
 * listener receive real gestures. Delayed work is advanced by idling the main looper. Every test
 * sets main through startApp before any row tap, because open reads the launched intent from that
 * activity.
 */
package com.dalvovo.appname;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.view.MotionEvent.*;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvovo.AppTestBase;
import com.dalvovo.appname.carousel.CarouselAdapter;
import com.dalvovo.appname.screens.FeedDetailFragment;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.FeedManager;
import com.dalvovo.sr.derived.SRScaleImageView;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.utils.SRUtils;
import com.sr.feedsapp.allclash.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;

/**
 * Opening a feed from the home list: the video player, the full-screen image and carousel, the
 * detail screen, the seen marks and the favorites.
 */
public class FeedOpeningTest extends AppTestBase {

    /**
     * Pointer index 1 shifted into the action's pointer-index bits, so ORing it with
     * ACTION_POINTER_DOWN or ACTION_POINTER_UP reports the change for the second finger rather
     * than the first.
     */
    private static final int SECOND = 1 << ACTION_POINTER_INDEX_SHIFT;
    /**
     * Assigned at the start of every test; open takes the next started intent from this activity,
     * so it must be set before any open call.
     */
    private MainActivity main;

    /**
     * Feed at the given index of the session's list; the tests treat it as the feed shown in the
     * home row at the same position.
     */
    private static Feed feed(int row) {
        return DalvoVo.getSession().getFeeds().get(row);
    }

    private static View row(RecyclerView list, int row) {
        // Scrolling first and then running 100 ms of main-looper work lets the list lay the row
        // out; without the layout, findViewHolderForAdapterPosition returns null and reading
        // itemView throws.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Taps the home row and starts the activity the tap asked for. */
    private <T extends Activity> T open(int row, Class<T> type) {
        row(feedList(homeFragment()), row).performClick();
        // The tap only queues an intent on main; getNextStartedActivity removes it from the queue,
        // so each call sees only the launch caused by its own tap.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives create, start and resume with that intent, so the returned activity has
        // already read its extras and built its views.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ShadowVideoView video(Activity player) {
        return shadowOf((VideoView) player.findViewById(R.id.videoView));
    }

    private static MotionEvent event(long time, int action, float... xy) {
        // One pointer per x,y pair, with ids 0, 1, … in pair order; an odd trailing value is
        // dropped by the integer division.
        PointerProperties[] props = new PointerProperties[xy.length / 2];
        PointerCoords[] coords = new PointerCoords[props.length];
        for (int i = 0; i < props.length; i++) {
            props[i] = new PointerProperties();
            props[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time and event time are the same; meta state, buttons, device, edge flags, source
        // and flags are 0, and both precisions are 1.
        return obtain(time, time, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers: the first stays at the centre, the second moves from one distance to another. */
    private static void pinch(View view, float from, float to) {
        // Centre of the view, where the first finger stays for the whole gesture.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(event(t, ACTION_DOWN, x, y));
        // The second finger starts offset by from on both axes, so the fingers are from × √2
        // apart.
        view.onTouchEvent(event(t, ACTION_POINTER_DOWN | SECOND, x, y, x + from, y + from));
        // Ten moves 10 ms apart interpolate the offset; for from 130 and to 1500 the first move
        // gives 130 + 1370 × 1 / 10 = 267 and the tenth gives 1500.
        for (int i = 1; i <= 10; i++) {
            float d = from + (to - from) * i / 10;
            view.onTouchEvent(event(t + 10 * i, ACTION_MOVE, x, y, x + d, y + d));
        }
        // The second finger lifts before the first, so the scale gesture ends before the final
        // ACTION_UP.
        view.onTouchEvent(event(t + 110, ACTION_POINTER_UP | SECOND, x, y, x + to, y + to));
        view.onTouchEvent(event(t + 120, ACTION_UP, x, y));
    }

    private static SRScaleImageView loaded(SRScaleImageView view) {
        // ImageLoader hands its answers over in batches, 100 ms apart.
        waitFor(() -> {
            // Each check of the condition advances the main looper by 100 ms, so the wait lasts
            // until a batch carrying the image has been delivered; the same view is returned for
            // chaining.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return view.getDrawable() != null;
        });
        return view;
    }

    /** Opens the image feed and hands its view a fling as the GestureDetector reports it. */
    private boolean closesOnFling(float x1, float y1, float x2, float y2, float vy) {
        // Each call opens row 4 again from main, so every case in one test gets a new screen.
        FullscreenImageActivity screen = open(4, FullscreenImageActivity.class);
        SRScaleImageView view = screen.findViewById(R.id.fullscreenImageView);
        // The listener takes the start and end events plus only the vertical speed; the events are
        // 50 ms apart.
        view.flingListener.onFling(event(0, ACTION_DOWN, x1, y1), event(50, ACTION_UP, x2, y2), vy);
        return screen.isFinishing();
    }

    @Test
    public void videoFeedPlaysAndClosesAtItsEnd() {
        main = startApp();
        VideoPlayerActivity player = open(1, VideoPlayerActivity.class);
        ShadowVideoView video = video(player);
        // Row 1 starts VideoPlayerActivity, and its VideoView is given the feed's source as its
        // URI.
        assertEquals(feed(1).source, video.getVideoURIString());

        MediaPlayer mp = new MediaPlayer();
        // Robolectric never prepares media itself, so the prepared and completion callbacks are
        // invoked by hand with a fresh MediaPlayer.
        video.getOnPreparedListener().onPrepared(mp);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(View.INVISIBLE, player.progressBar.getVisibility());
        assertFalse(mp.isLooping());

        video.getOnCompletionListener().onCompletion(mp);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // A normal end of playback returns a time in the result but no new source.
        assertTrue(shadowOf(player).getResultIntent().hasExtra("EXTRA_TIME"));
        assertFalse(shadowOf(player).getResultIntent().hasExtra("EXTRA_SOURCE"));
    }

    @Test
    public void unknownErrorOnAFacebookVideoFetchesANewSource() {
        main = startApp();
        // The current source is kept so the refreshed URL can be recognised once the feed points
        // at an expired file.
        String fresh = feed(1).source;
        feed(1).source = server.url() + "/videos/expired.mp4";
        VideoPlayerActivity player = open(1, VideoPlayerActivity.class);
        ShadowVideoView video = video(player);

        // For this row an unknown error counts as handled (true) and sets off a fetch of a fresh
        // source; the wait ends when the VideoView's URI equals that fresh URL.
        assertTrue(video.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        waitFor(() -> fresh.equals(video.getVideoURIString()));
        assertSame(player, video.getOnPreparedListener());
        player.finish();
        // After a refresh the player finishes with result code 300 and hands the new source back
        // in EXTRA_SOURCE.
        assertEquals(300, shadowOf(player).getResultCode());
        assertEquals(fresh, shadowOf(player).getResultIntent().getStringExtra("EXTRA_SOURCE"));

        // No answer from the media route closes the player.
        VideoPlayerActivity second = open(1, VideoPlayerActivity.class);
        // With the server failing, the refetch gets no answer, so the player finishes and hides
        // its spinner instead of trying again.
        server.setFailing(true);
        second.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitFor(second::isFinishing);
        assertEquals(View.INVISIBLE, second.progressBar.getVisibility());
    }

    @Test
    public void instagramVideoLoopsAndOtherErrorsOnlyHideTheSpinner() {
        main = startApp();
        VideoPlayerActivity instagram = open(2, VideoPlayerActivity.class);
        // On row 2 an unknown error returns false and only hides the spinner.
        assertFalse(instagram.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertEquals(View.INVISIBLE, instagram.progressBar.getVisibility());
        MediaPlayer mp = new MediaPlayer();
        instagram.onPrepared(mp);
        // Row 2's video loops, so completion leaves the player open.
        assertTrue(mp.isLooping());
        instagram.onCompletion(mp);
        assertFalse(instagram.isFinishing());

        VideoPlayerActivity facebook = open(1, VideoPlayerActivity.class);
        // On row 1 any error other than unknown, here server-died, also just hides the spinner.
        assertFalse(facebook.onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0));
        assertEquals(View.INVISIBLE, facebook.progressBar.getVisibility());
    }

    @Test
    public void imageFeedOpensFullScreenZoomsWithinItsScalesAndAFlingCloses() {
        main = startApp();
        FullscreenImageActivity screen = open(4, FullscreenImageActivity.class);
        // Row 4 is the image feed; the test waits for the drawable because the scale checks need
        // an image.
        SRScaleImageView image = loaded(screen.findViewById(R.id.fullscreenImageView));
        assertEquals(1.0f, image.getScale(), 0f);

        // A pinch counts from where its span passes the platform's minimum.
        pinch(image, 130, 1500);
        // Growing from 130 to 1500 stops at 5.0, and shrinking from 1500 to 130 stops at 1.0, the
        // two ends of the allowed range.
        assertEquals(5.0f, image.getScale(), 0f);
        pinch(image, 400, 200);
        // Halving the finger distance from 400 to 200 brings 5.0 down to about 2.78 instead of
        // 2.5, because of where the gesture starts counting; hence the 0.05 tolerance.
        assertEquals(2.78f, image.getScale(), 0.05f);
        pinch(image, 1500, 130);
        assertEquals(1.0f, image.getScale(), 0f);
        assertFalse(screen.isFinishing());

        // At scale 1, a swipe of 250 px down in 30 ms through the view's own touch handling closes
        // the screen.
        long t = SystemClock.uptimeMillis();
        image.onTouchEvent(event(t, ACTION_DOWN, 150, 100));
        image.onTouchEvent(event(t + 10, ACTION_MOVE, 150, 200));
        image.onTouchEvent(event(t + 20, ACTION_MOVE, 150, 300));
        image.onTouchEvent(event(t + 30, ACTION_UP, 150, 350));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void flingClosesOnlyWhenMostlyVerticalLongAndFast() {
        main = startApp();
        // The five cases bracket the limits: 100 px of travel at speed 300 closes in either
        // direction, 240 px of sideways drift still closes but 251 px does not, 75 px of vertical
        // travel is too short even at 3000, and 300 px at speed 200 is too slow.
        assertTrue(closesOnFling(100, 300, 100, 200, -300));
        assertTrue(closesOnFling(100, 100, 340, 180, 300));
        assertFalse(closesOnFling(100, 100, 351, 400, 3000));
        assertFalse(closesOnFling(100, 100, 100, 175, 3000));
        assertFalse(closesOnFling(100, 400, 100, 100, 200));
    }

    @Test
    public void carouselStartsAtTheFeedsPageStopsPagingWhileZoomedAndReturnsThePage() {
        main = startApp();
        Feed text = feed(3);
        ArrayList<String> urls = new ArrayList<>();
        // Four image URLs, c1-05 to c1-08, are attached to the text feed; the "c1-0" + i form only
        // works for single-digit i.
        for (int i = 5; i < 9; i++) {
            urls.add(server.url() + "/images/c1-0" + i + ".jpg");
        }
        Intent intent = new Intent(main, FullscreenImageActivity.class).putExtra("EXTRA_FEED", text).putExtra("EXTRA_URL_ARRAY", urls);
        FullscreenImageActivity screen = Robolectric.buildActivity(FullscreenImageActivity.class, intent).setup().get();
        assertTrue(screen.viewPager.getAdapter() instanceof CarouselAdapter);
        // The pager opens on page 3 rather than page 0, and page views are tagged by position,
        // which is why the tag ends in 3.
        assertEquals(3, screen.viewPager.getCurrentItem());

        SRScaleImageView page = loaded(screen.viewPager.findViewWithTag("TAG_SCALEIMAGEVIEW3"));
        long t = SystemClock.uptimeMillis();
        pinch(page, 130, 400);
        // While the page is zoomed, the pager declines the touch (returns false) and leaves it to
        // the image; back at scale 1 it accepts touches again.
        assertFalse(screen.viewPager.onTouchEvent(event(t, ACTION_DOWN, 10, 10)));
        pinch(page, 400, 130);
        assertEquals(1.0f, page.getScale(), 0f);
        assertTrue(screen.viewPager.onTouchEvent(event(t, ACTION_DOWN, 10, 10)));

        screen.viewPager.setCurrentItem(1);
        screen.finish();
        // The result code carries the page shown when the screen closes, here 1.
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    @Test
    public void otherFeedOpensTheDetailAndBackReturnsToTheList() {
        main = startApp();
        Feed feed = feed(0);
        // Row 0 is neither a video nor an image, so the tap pushes a FeedDetailFragment in the
        // same activity instead of starting an activity.
        row(feedList(homeFragment()), 0).performClick();
        FeedDetailFragment detail = (FeedDetailFragment) main.fragmentStack.getCurrentFragment();
        View view = detail.getView();
        assertEquals(feed.title, text(view, R.id.textViewTitle));
        assertEquals(feed.author, text(view, R.id.textViewAuthor));
        assertEquals(feed.getFormattedDate(), text(view, R.id.textViewDesc));
        WebView web = view.findViewById(R.id.feedWebView);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(feed.content));
        assertTrue(homeFragment().isHidden());

        main.onBackPressed();
        assertSame(homeFragment(), main.fragmentStack.getCurrentFragment());
        assertFalse(homeFragment().isHidden());
        // Back removes the detail fragment from the fragment manager, not just hides it.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(detail.getFragmentTag()));
    }

    @Test
    public void openingMarksTheFeedSeenAndTheExclusiveStackSavesIt() {
        main = startApp();
        // Seen marks are keyed by guid; row 0 holds c1-01.
        assertFalse(SRUtils.isSeen("c1-01"));
        View home = row(feedList(homeFragment()), 0);
        home.performClick();
        assertTrue(SRUtils.isSeen("c1-01"));
        assertFalse(DalvoVo.isExclusiveFeedShown("c1-01"));
        main.onBackPressed();
        // Back on the list, the title of a seen row is drawn at half opacity.
        assertEquals(0.5f, row(feedList(homeFragment()), 0).findViewById(R.id.feedTitle).getAlpha(), 0f);

        main.exclusiveBubble.performClick();
        // The bubble switches to stack 300 and loads category 30; the wait needs at least two
        // feeds because two rows are tapped next.
        waitFor(() -> main.fragmentStack.stackId == 300 && !DalvoVo.getSession().isLoading()
                && DalvoVo.getSession().getCurrentCategory().categoryId == 30 && DalvoVo.getSession().getFeeds().size() > 1);
        String first = feed(0).guid, guid = feed(1).guid;
        row(feedList(main.fragmentStack.getCurrentFragment()), 0).performClick();
        row(feedList(main.fragmentStack.getCurrentFragment()), 1).performClick();
        assertTrue(DalvoVo.isExclusiveFeedShown(first));
        assertTrue(DalvoVo.isExclusiveFeedShown(guid));
        // The preference keeps only the guid of the last exclusive feed opened, here row 1's.
        assertEquals(guid, SRUtils.getPreferenceString("ec_viewed_feed_1", ""));
        assertTrue(main.fragmentStack.getCurrentFragment() instanceof FeedDetailFragment);
        assertEquals(300, main.fragmentStack.stackId);
    }

    @Test
    public void longPressTogglesAFavoriteThatComesBackAtTheNextStart() throws Exception {
        main = startApp();
        FeedManager session = DalvoVo.getSession();
        RecyclerView list = feedList(homeFragment());
        row(list, 3).performLongClick();
        // A long press saves the feed. Favorites keep the newest first, so saving row 4 after row
        // 3 puts c1-05 at the head.
        assertTrue(feed(3).isSaved());
        assertEquals("c1-04", session.favorites.get(0).guid);
        row(list, 4).performLongClick();
        assertEquals("c1-05", session.favorites.get(0).guid);
        // A saved row's info text begins with a star character.
        assertTrue(text(row(list, 4), R.id.feedInfo).startsWith("\u2605"));
        row(list, 3).performLongClick();
        assertFalse(feed(3).isSaved());
        assertEquals(1, session.favorites.size());
        assertEquals(SRUtils.getString(R.string.favorite_removed), ShadowToast.getTextOfLatestToast());

        // The activity is torn down before the server is replaced; then a new server and a new
        // activity start on the same stored preferences, so the favorites must come back from
        // storage.
        controller.pause().stop().destroy();
        server.stop();
        startServer();
        main = startApp();
        session = DalvoVo.getSession();
        assertEquals(1, session.favorites.size());
        Feed saved = session.favorites.get(0);
        assertEquals("c1-05", saved.guid);
        assertEquals(feed(4).title, saved.title);
        // Only the path is compared, so the check holds whatever address the restarted server has.
        assertTrue(saved.getImage(0).endsWith("/images/c1-05.jpg"));
        assertEquals("Top Stories", saved.category.name);
        // The restored favorites also mark the matching feeds in the freshly loaded list as saved.
        assertTrue(feed(4).isSaved());
        assertFalse(feed(3).isSaved());
    }
}
