/*
 * Shared setup for the app's Robolectric tests. Before each test the test server starts and the
 * DalvoVo and SRUtils statics are reset by reflection; after each test the server stops. Tests
 * drive MainActivity through startApp and find screens with homeFragment and feedList. They
 * advance the main looper with waitFor, tapMenuRow and setOnline, so network replies from other
 * threads reach the UI.
 */
package com.dalvovo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.appname.screens.FeedsFragment;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.entities.Category;
import com.dalvovo.sr.utils.SRUtils;
import com.example.api.StandInServer;
import com.sr.feedsapp.allclash.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server for each test, points api.server at it, and clears the app's static
 * state, which Robolectric keeps from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StandInServer server;
    /**
     * Set by startApp. homeFragment and the teardown in AppStartTest read it, so startApp must run
     * first.
     */
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        System.setProperty("api.server", server.url());
        // A queue left by an earlier test is stopped before its field is cleared, so that its
        // dispatcher threads end.
        Object queue = staticField(DalvoVo.class, "requestQueue");
        if (queue != null) {
            ((RequestQueue) queue).stop();
        }
        // These names must match the private statics exactly; getDeclaredField throws
        // NoSuchFieldException if one is renamed, and then every test fails at setup.
        for (String name : new String[]{"initialized", "connected", "inactive"}) {
            setStatic(DalvoVo.class, name, false);
        }
        for (String name : new String[]{"networkReceiver", "headers", "notificationManager", "requestQueue",
                "imageLoader", "session", "appToken", "listeners"}) {
            setStatic(DalvoVo.class, name, null);
        }
        for (String name : new String[]{"typefaceCache", "dataCache", "seenKeys", "placeholderBitmap"}) {
            setStatic(SRUtils.class, name, null);
        }
        setStatic(SRUtils.class, "screenWidth", -1);
        SRUtils.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("api.server");
    }

    /** Starts the app as the launcher does and waits for the home list's first page. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs create, start, resume and the visible step. The wait then needs the home
        // list to show more than one row, and homeFragment must find the fragment or the lambda
        // throws a NullPointerException.
        waitFor(() -> feedList(homeFragment()).getAdapter().getItemCount() > 1);
        return controller.get();
    }

    protected FeedsFragment homeFragment() {
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            // Only the FeedsFragment in stack 100 counts, the screen BaseFeedFragment treats as
            // the home list; null is returned if none is attached.
            if (f instanceof FeedsFragment && ((FeedsFragment) f).stackId == 100) {
                return (FeedsFragment) f;
            }
        }
        return null;
    }

    protected static RecyclerView feedList(Fragment fragment) {
        return fragment.getView().findViewById(R.id.feedsRecycler);
    }

    /** Taps the row of the first category of the given type in the categories menu, as a person does. */
    protected static void tapMenuRow(MainActivity activity, int type) {
        shadowOf(activity).clickMenuItem(R.id.action_categories);
        ListView list = activity.findViewById(R.id.categoryList);
        int position = 0;
        while (((Category) list.getAdapter().getItem(position)).type != type) position++;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Advancing the clock by 50 ms runs the click's delayed work that falls due within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the condition holds, letting network threads answer. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds of real time. The condition is checked after each idle, about
        // every 20 ms, and an AssertionError ends the test once the deadline passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // Sleeping rather than idling gives background threads time to post their replies
                // to the main looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Changes the network state and sends the broadcast the phone sends. */
    protected static void setOnline(boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how offline is shown; online is a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast to registered receivers before returning, so callers can
        // check the views at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible allows private fields; getDeclaredField finds only fields declared on that
        // class itself.
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
