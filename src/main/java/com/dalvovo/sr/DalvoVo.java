/*
 * Application subclass that holds the process-wide state as static fields: the feed session,
 * network connectivity and its listeners, the Volley request queue and image loader, request
 * headers, the app token, and stored preferences for viewed exclusive feeds, available updates and
 * sweepstakes registration. onCreate stores the instance and context, and that must happen before
 * initialize(), which registers the network receiver through that instance. The receiver calls
 * refreshConnectivity, which notifies listeners when the state flips while the session is alive.
 * finish() unregisters the receiver and drops the listeners, and a later initialize() builds a new
 * session.
 */
package com.dalvovo.sr;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.support.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dalvovo.sr.derived.SRNetworkStateReceiver;
import com.dalvovo.sr.notifications.SRNotificationHelper;
import com.dalvovo.sr.utils.BitmapLruCache;
import com.dalvovo.sr.utils.Logger;
import com.dalvovo.sr.utils.SRUtils;
import com.testfairy.TestFairy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class DalvoVo extends Application implements AppConstants {

	/**
	 * Its tag is also set on every Volley request in addToRequestQueue.
	 */
	final static Logger log = new Logger("DalvoVo");

    /**
     * Guards initialize(); only finish() sets it back to false.
     */
    private static boolean initialized = false;
    /**
     * Last known network state, seeded in initialize() and updated by refreshConnectivity.
     */
    private static boolean connected;
    private static SRNetworkStateReceiver networkReceiver;
    private static HashMap<String, String> headers;
    private static boolean inactive;
	private static SRNotificationHelper notificationManager;
	private static DalvoVo instance;
	private static RequestQueue requestQueue;
	private static ImageLoader imageLoader;
	private static FeedManager session;
	private static String appToken;
	/**
	 * Null before initialize() and after finish(); the add and remove methods check for that.
	 */
	private static HashSet<ConnectivityListener> listeners;

	public static FeedManager getSession() {
		return session;
	}

	public static boolean isConnected() {
        return connected;
    }

	// Five days
	public static long getSessionTimeoutMillis() {
        // 5 days × 86,400,000 ms a day = 432,000,000 ms.
        return 432000000L;
    }

	public static boolean echo(boolean what) {
        return what;
    }

    /**
     * Performs the start of a session. Make sure this is called only once per session.
     *
     * @return true if this was session was started as a result of this call.
     */
    public static boolean initialize() {		
		log.logInfo("Initialize()");
		
		// The body runs only while initialized is false. finish() resets the flag, so a later
		// call starts a new session.
		if(!initialized) {
			// Subscribe to the app's notification topic
			FirebaseMessaging.getInstance().subscribeToTopic("dalvovo.android.23");

			// getNotificationManager creates the helper lazily, so this assigns the same object it
			// may already hold.
			notificationManager = getNotificationManager();
			
			// Ask for the reminders
			notificationManager.setReminder(432000000L);
			
			// Create the listeners list
			listeners = new HashSet<>();

            // Uses the static instance, so onCreate must already have run.
            registerInternetReceiver();
			AppEventsLogger.activateApp(instance);

			// Create session
			session = new FeedManager();
			
			TestFairy.begin(SRUtils.getContext(), "YOUR_TESTFAIRY_APP_TOKEN");

			// Seeds the state, so refreshConnectivity notifies only on later changes.
			connected = SRUtils.isNetworkConnected();

			initialized = true;
			
			return true;
		}
		
		return false;
	}

	public static void refreshConnectivity() {
        boolean isConnected = SRUtils.isNetworkConnected();

        // The stored state updates even when no session is alive. Listeners are then not told, but
        // later comparisons use the current value.
        if (isConnected != connected) {
            connected = isConnected;

            if (isAppAlive()) {
                for (ConnectivityListener l : listeners)
                    l.onConnectivityChanged(connected);
            }
        }
    }

    public static void addListener(ConnectivityListener listener) {
		// Ignored while listeners is null, which is before initialize() or after finish().
		if(listeners != null && listener != null) {
			listeners.add(listener);
			// A new listener is told at once only when offline; being connected is treated as the
			// default it needs no call for.
			if(!connected) {
				listener.onConnectivityChanged(connected);
			}
		}
	}
	
	public static void removeListener(ConnectivityListener listener) {
		// Ignored while listeners is null, as in addListener().
		if(listener != null && listeners != null) {
			if(listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Loads the app's extra dex files before onCreate or any class that lives in them is used.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		log.logInfo("onCreate()");
		// Set before anything else runs, because initialize(), the receiver and the request queue
		// all depend on this instance or this context.
		instance = this;
		SRUtils.setContext(this);
	}
	
	public static synchronized DalvoVo getInstance() {
		// Null until onCreate has run.
		return instance;
	}

	
	/**
	 * Wrapper: returns if the session associated with this application is currently active.
	 * Returns true if the session started successfully, false otherwise.
	 */
	public static boolean isAppAlive() {
        log.logInfo("IsAppAlive()");
		// False before initialize() creates a session, and while its step is 0 or less.
		return session != null && session.step > 0;
	}

	public static SRNotificationHelper getNotificationManager() {
		if(notificationManager == null) {
			notificationManager = new SRNotificationHelper();
		}
		
		return notificationManager;
	}

    public static HashMap<String, String> getHeaders() {
        // Built once. The Authorization value holds whatever token getAppToken returned on that
        // first call, and later saveAppToken calls do not change the map.
        if (headers == null) {
            headers = new HashMap<String, String>();
            headers.put("Accept", "application/json");
            headers.put("Authorization", "Bearer " + getAppToken());
        }
        return headers;
    }

    public static void saveAppToken(String appToken) {
        // A blank token is ignored and the previous one is kept. The token is stored
        // Base64-encoded both in memory and under the "app_token" preference.
        if(SRUtils.isNotBlank(appToken)) {
            log.logInfo("WriteAppToken()");
            DalvoVo.appToken = new String(SRUtils.base64Encode(appToken.getBytes()));
            SRUtils.setPreference("app_token", DalvoVo.appToken);
        }
	}

    /**
     * Decodes the in-memory token if set. Otherwise it loads the stored one, caches it in memory
     * and decodes it. It returns null when neither is non-blank.
     */
    public static String getAppToken() {
        String key = null;

        if (SRUtils.isNotBlank(DalvoVo.appToken)) {
            key = new String(SRUtils.base64Decode(DalvoVo.appToken.getBytes()));
        }
        else {
            String appToken = SRUtils.getPreferenceString("app_token", "");
            if (SRUtils.isNotBlank(appToken)) {
                DalvoVo.appToken = appToken;
                key = new String(SRUtils.base64Decode(DalvoVo.appToken.getBytes()));
            }
        }

        return key;
    }

	public static <T> void addToRequestQueue(Request<T> req) {
		// Every request gets the same tag, so all of them can be cancelled together by that tag.
		req.setTag(log.tag);
		getRequestQueue().add(req);
	}

    private static RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Created on first use. The HurlStack rewriter passes each request URL through
            // SRUtils.serverUrl before it is sent.
            requestQueue = Volley.newRequestQueue(SRUtils.getContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return SRUtils.serverUrl(originalUrl);
                }
            }));
        }
        return requestQueue;
    }

    public static ImageLoader getImageLoader() {
        getInstance();
        if (imageLoader == null) {
            // Shares the one request queue and keeps decoded bitmaps in BitmapLruCache.
            imageLoader = new ImageLoader(getRequestQueue(), new BitmapLruCache());
        }
        return imageLoader;
    }

    public static boolean isActive() {
        // Active by default, because inactive starts false; only pause() and resume() change it.
        return !inactive;
    }

    public static void pause() {
        inactive = true;
    }

    public static void resume() {
        inactive = false;
    }

	public static void saveExclusiveFeedViewed(int feedPosition, String id) {
        // Only positions 0 to 19 are kept. The id goes under "ec_viewed_feed_<position>", and the
        // count key holds the highest saved position plus one.
        if (SRUtils.isNotBlank(id) && 0 <= feedPosition && feedPosition < 20) {
            log.logInfo("SaveOnScreenExclusiveFeed() - index: " + feedPosition + " id: " + id);
            int lastIndex = SRUtils.getPreferenceInt("ec_viewed_feeds_count", -1);
            // The count starts at -1, so saving position 0 sets it to 1. Saving 0 and then 5 gives
            // 6, and slots 1 to 4 then read as "". Saving a position below the count leaves the
            // count unchanged.
            if (feedPosition >= lastIndex) {
                SRUtils.setPreference("ec_viewed_feeds_count", Integer.valueOf(feedPosition + 1));
            }
            SRUtils.setPreference("ec_viewed_feed_" + feedPosition, id);
        }
    }

	public static boolean isExclusiveFeedShown(String feedId) {
        log.logInfo("ExclusiveFeedAlreadyShown()");
        int lastIndex = SRUtils.getPreferenceInt("ec_viewed_feeds_count", -1);
        boolean exists = false;
        // Scans slots 0 to count−1; with no saves the count is -1 and the loop does not run.
        // feedId must not be null.
        for (int i = 0; i < lastIndex; i++) {
            String id = SRUtils.getPreferenceString("ec_viewed_feed_" + i, "");
            if (feedId.equals(id)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    public static void saveNewVersionAvailable(String newVersion) {
        log.logInfo("AddNewVersionAvailable() - newVersion: " + newVersion);
        if(SRUtils.isNotBlank(newVersion)) {
            SRUtils.setPreference("new_version", newVersion);
        }
    }

    public static boolean isUpdateRequired() {
        boolean updateNeeded = false;
        String newVersion = SRUtils.getPreferenceString("new_version", null);
        if (SRUtils.isNotBlank(newVersion)) {
            // True only when compareVersions reports the stored version as newer than "4.1.5".
            updateNeeded = SRUtils.compareVersions(newVersion, "4.1.5") > 0;
        }
        return updateNeeded;
    }

    public static boolean alreadyRegisteredToday() {
        log.logInfo("alreadyRegisterToday()");
        boolean alreadyRegistered;

        // With nothing saved, the default date is parsed, and it never matches today.
        String dateStr = SRUtils.getPreferenceString("sweepstakes_register_date", "1970-01-01");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date registeredDate = null;
        try {
            registeredDate = sdf.parse(dateStr);
        } catch (ParseException e) {
            // A failed parse leaves registeredDate null, so the method returns false.
            e.printStackTrace();
        }
        // Both dates are formatted by the same formatter in the default time zone, so equal
        // strings mean the same calendar day.
        Date now = Calendar.getInstance().getTime();
        // Compare calendar days only, not the time of day
        alreadyRegistered = registeredDate != null && sdf.format(now).equals(sdf.format(registeredDate));

        return alreadyRegistered;
    }

    /**
     * Session, request queue, headers and token are kept; only the receiver, the listeners and the
     * initialized flag are reset.
     */
    public static void finish() {
		log.logInfo("finish()");

        unregisterInternetReceiver();
		initialized = false;
	}

    private static void registerInternetReceiver() {
        log.logInfo("registerInternetReceiver()");

        // Prevents a second registration while one is active.
        if (networkReceiver == null) {
            networkReceiver = new SRNetworkStateReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    log.logInfo("[SRNetworkStateReceiver] onReceive()");
                    refreshConnectivity();
                }
            };

            IntentFilter f = new IntentFilter();
            // The platform connectivity broadcast; each one re-checks the state through
            // refreshConnectivity.
            f.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            instance.registerReceiver(networkReceiver, f);
        }
    }

    private static void unregisterInternetReceiver() {
        log.logInfo("unregisterInternetReceiver()");

        if (networkReceiver != null) {
            instance.unregisterReceiver(networkReceiver);
            networkReceiver = null;
            // Listeners are dropped only when a receiver was registered.
            listeners.clear();
            listeners = null;
        }
    }
}
