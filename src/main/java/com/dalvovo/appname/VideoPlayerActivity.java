/*
 * Plays one feed's video full screen in a VideoView and reports back to the caller how far
 * playback got. onCreate reads the feed and the wanted orientation from the launching intent, logs
 * an analytics event and calls initPlayer. initPlayer wires this activity in as the player's
 * completion, prepared and error listener and starts loading the feed's source URI. onPrepared
 * hides the spinner and starts playback, and onCompletion closes the screen except for Instagram
 * videos, which loop. When a Facebook video fails with an unknown error, onError asks the server
 * for a fresh source, stores it in the feed, sets sourceUpdated and runs initPlayer again, so
 * finish can hand the new source back with result code 300.
 */
package com.dalvovo.appname;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.sr.feedsapp.allclash.R;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.BaseActivity;
import com.dalvovo.sr.derived.SRProgressBar;
import com.dalvovo.sr.entities.Feed;
import com.dalvovo.sr.utils.SRUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private VideoView videoView;

    /**
     * Spinner that is visible from onCreate until the player is prepared; each error path hides it
     * again.
     */
    SRProgressBar progressBar;

    private MediaController mediaController;

    /**
     * Feed taken from EXTRA_FEED; its source is replaced when a Facebook video gets a fresh URL,
     * and finish reads that source back.
     */
    Feed feed;

    /**
     * Set only after the server sends a new source; it makes finish return result code 300 with
     * EXTRA_SOURCE instead of RESULT_OK.
     */
    boolean sourceUpdated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate()");
        setContentView(R.layout.activity_video_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        videoView = (VideoView)findViewById(R.id.videoView);

        progressBar = (SRProgressBar) findViewById(R.id.progressBarVideoPlayer);
        if(progressBar != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(SRUtils.getColor(R.color.custom_progress_color),
                                                                  PorterDuff.Mode.MULTIPLY);
            progressBar.setVisibility(View.VISIBLE);
        }

        // Portrait is used when the extra is absent; landscape follows the sensor, so either
        // landscape side works.
        boolean showLandscape = getIntent().getBooleanExtra("EXTRA_LANDSCAPE", false);

        if(showLandscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The feed must be present because everything below, initPlayer included, dereferences it;
        // a missing extra stops the screen here with IllegalArgumentException.
        feed = getIntent().getParcelableExtra("EXTRA_FEED");
        if(feed == null)
            throw new IllegalArgumentException("Must set url extra parameter in intent.");

        Bundle bundle = new Bundle();
        bundle.putString("FeedID", feed.guid);
        bundle.putInt("CategoryID", feed.category.categoryId);
        bundle.putString("VideoUrl", feed.source);
        // sourceTags is inherited and is indexed by the feed's socialNetwork value to label the
        // event's source type.
        bundle.putString("SourceType", sourceTags[feed.socialNetwork]);
        SRUtils.logEvent("Open Fullscreen Video", bundle);

        // This call comes last because it reads feed.source and needs videoView already looked up.
        initPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        log.debug("onPause()");
        // Pausing stops the video from playing on while the screen is not in the foreground.
        if(videoView != null)
            videoView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressBar != null) {
            if(progressBar.isLoading())
                progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        int result = RESULT_OK;
        // Example: after a Facebook source refresh the caller gets code 300 plus the new URL;
        // otherwise it gets RESULT_OK with only the time.
        if(sourceUpdated) {
            data.putExtra("EXTRA_SOURCE", feed.source);
            result = 300;
        }
        // getCurrentPosition is in milliseconds, so a video left 12.5 s in returns an EXTRA_TIME
        // of 12500.
        data.putExtra("EXTRA_TIME", videoView.getCurrentPosition());
        setResult(result, data);
        super.finish();
    }

    final void initPlayer() {
        log.debug("initPlayer() url: " + feed.source);
        // A new controller is built on each call, so a source refresh replaces the old one instead
        // of reusing it.
        mediaController = new MediaController(SRUtils.getContext());
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        // setVideoURI starts preparing asynchronously; onPrepared or onError on this activity is
        // called later.
        videoView.setVideoURI(Uri.parse(feed.source));

        // Returning false does not consume the touch, so the view's own handling, including the
        // click listener below, still runs after the controls are toggled.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                log.debug("[video.OnTouchListener] onTouch()");
                showControls(v);
                return false;
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                log.debug("[video.OnClickListener] onClick()");
            }
        });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        log.debug("onCompletion()");
        // Instagram videos are set to loop in onPrepared, so only videos from other networks close
        // the screen when they end.
        if(!feed.isInstagramVideo())
            finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        log.debug("onPrepared()");
        progressBar.setVisibility(View.INVISIBLE);
        mp.setLooping(feed.isInstagramVideo());
        videoView.start();
    }

    public void showControls(View v) {
        log.debug("showControls()");
        if(mediaController.isShowing())
            mediaController.hide();
        else
            mediaController.show();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        log.debug("onError() - " + what);
        // Only an unknown error on a Facebook video triggers the refresh; any other error code or
        // network goes to the else branch.
        if(what == MediaPlayer.MEDIA_ERROR_UNKNOWN && feed.isFacebook()) {
            // Ask the server for a new video source and restart the player with it
            final String url = "https://api.media.example/v2.1/updateFBVideos?id=" + feed.guid;
            log.debug("updateVideoUrl() url: " + url);
            JsonObjectRequest jsrObjectRequest = new JsonObjectRequest(url,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public final void onResponse(JSONObject response) {
                            log.debug("[updateVideoUrl] onResponse() " + response.toString());
                            try {
                                // If "source" is missing, the player closes as on a failed
                                // request.
                                feed.setSource(response.getString("source"));
                                sourceUpdated = true;
                                // Reloads the player with the new source, and onPrepared then
                                // starts it again.
                                initPlayer();
                            } catch (JSONException e) {
                                String msg = getClass().getSimpleName() + " - JSONException: " + e.getMessage();
                                log.error(msg);
                                progressBar.setVisibility(View.INVISIBLE);
                                // finish still reports the playback position, and sourceUpdated
                                // stays false unless an earlier refresh set it.
                                finish();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public final void onErrorResponse(VolleyError error) {
                    log.error("[updateVideoUrl] onErrorResponse() " + error.getMessage());
                    progressBar.setVisibility(View.INVISIBLE);
                    finish();
                }
            }) {
                @Override
                public final Map<String, String> getHeaders() throws AuthFailureError {
                    log.debug("[updateVideoUrl] getHeaders()");
                    // Every attempt, retries included, sends the shared headers from
                    // DalvoVo.getHeaders().
                    return DalvoVo.getHeaders();
                }

            };

            // The first timeout is 30 s, with up to four retries; with the default backoff
            // multiplier of 1 each retry doubles the timeout: 30 s, 60 s, 120 s, 240 s, 480 s.
            jsrObjectRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 4, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            DalvoVo.getInstance().addToRequestQueue(jsrObjectRequest);

            // Returning true marks the error as handled, so VideoView skips its default error
            // handling while the new source is fetched.
            return true;
        }
        else {
            log.debug("onError() url: " + feed.source);
            progressBar.setVisibility(View.INVISIBLE);
            // Returning false leaves the error to VideoView's default handling.
            return false;
        }
    }

}
