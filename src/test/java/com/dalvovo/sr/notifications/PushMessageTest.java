/*
 * Starts SRFBMessagingService with an intent whose extras are the push data, then reads what the
 * shadow notification manager holds and which preferences changed. The tests show that each push
 * type posts under its own id (100 for type 1, 300, 400, 600 and 700 for the others). A running
 * app (startApp) and a bare DalvoVo.initialize lead to different handling. The token service
 * fetches a token when none is held. Notifications and preferences carry over between pushes in a
 * test, so tests with several phases call cancelAll between them.
 */
package com.dalvovo.sr.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalvovo.AppTestBase;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.utils.SRUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sr.feedsapp.allclash.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PushMessageTest extends AppTestBase {

    /** Delivers a push as the phone's services do: the data map as the start intent's extras. */
    private static void push(String... keyValues) {
        // The from value names the topic. The test expects the notification channel id to be that
        // topic without the /topics/ prefix.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SRFBMessagingService.class);
        intent.putExtra("from", "/topics/dalvovo.android.23");
        // keyValues alternates keys and values, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
        Robolectric.buildService(SRFBMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification posted(int id) {
        return shadowOf(manager()).getNotification(id);
    }

    private static String text(Notification n, String key) {
        CharSequence s = n.extras.getCharSequence(key);
        // A missing extra gives null here instead of a NullPointerException, so the assertion
        // reports it as a null value.
        return s == null ? null : s.toString();
    }

    @Test
    public void exclusivePushOpensMainActivityWithPayload() {
        startApp();
        push("type", "1", "entryId", "c30-01", "title", "Exclusive", "message", "New exclusive post");

        // The content intent of a type 1 push opens MainActivity and carries the push's entryId
        // and type as extras.
        Notification n = posted(100);
        assertEquals("dalvovo.android.23", manager().getNotificationChannel(n.getChannelId()).getId());
        assertEquals("Exclusive", text(n, Notification.EXTRA_TITLE));
        assertEquals("New exclusive post", text(n, Notification.EXTRA_TEXT));
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("c30-01", opened.getStringExtra("entryId"));
        assertEquals("1", opened.getStringExtra("type"));
        // A later notification of another type leaves this one's entry data as it was.
        push("type", "3", "title", "Contest", "message", "It has begun");
        assertEquals("1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("type"));

        manager().cancelAll();
        // Once entry c30-02 is marked viewed, a push for that same entry posts nothing.
        DalvoVo.saveExclusiveFeedViewed(3, "c30-02");
        push("type", "1", "entryId", "c30-02", "title", "Exclusive", "message", "Seen already");
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void newVersionPushShowsUpdateBannerOnNextLoad() {
        startApp();
        push("type", "6", "newVersion", "9.0.0", "title", "Update", "message", "Version 9 is out");
        // The version is saved as soon as the push arrives, but the banner only appears on the
        // next category load, which is why loadCategoryFeeds is called and then awaited.
        assertEquals("9.0.0", SRUtils.getPreferenceString("new_version", null));
        assertEquals("Version 9 is out", text(posted(600), Notification.EXTRA_TEXT));

        View banner = homeFragment().getView().findViewById(R.id.messageLayout);
        assertNotEquals(View.VISIBLE, banner.getVisibility());
        DalvoVo.getSession().loadCategoryFeeds();
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Version 9 is out", ((TextView) banner.findViewById(R.id.messageLayoutText)).getText().toString());
    }

    @Test
    public void liveSessionPostsContestPushesUnlessRegisteredTodayAndDropsUntypedOnes() {
        startApp();
        push("type", "3", "title", "Contest", "message", "It has begun");
        assertEquals("It has begun", text(posted(300), Notification.EXTRA_TEXT));
        // In a live session the contest-start push posts a notification and leaves
        // sweepstakesStarted false. The test below shows that without a live session the flag is
        // set instead.
        assertFalse(DalvoVo.getSession().sweepstakesStarted);
        push("type", "4", "title", "Contest", "message", "Enter today");
        assertNotNull(posted(400));

        manager().cancelAll();
        // With today stored as the register date, the type 4 push is dropped. A type 2 push and a
        // push with no type are also dropped, so the manager stays empty.
        SRUtils.setPreference("sweepstakes_register_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        push("type", "4", "title", "Contest", "message", "Enter today");
        push("type", "2", "title", "Other", "message", "Unknown type");
        push("title", "Untyped", "message", "No type");
        assertEquals(0, shadowOf(manager()).size());
    }

    @Test
    public void withoutLiveSessionOnlyMessagesPostAndTheRestIsStoredOrFlagged() {
        // initialize alone gives a session without the running app. Types 1, 3, 4 and 6 then post
        // nothing and only set the flag or preferences checked below.
        DalvoVo.initialize();
        push("type", "1", "entryId", "c30-01", "title", "Exclusive", "message", "New exclusive post");
        push("type", "3", "title", "Contest", "message", "It has begun");
        push("type", "4", "title", "Contest", "message", "Enter today");
        push("type", "6", "newVersion", "9.0.0", "title", "Update", "message", "Version 9 is out");
        assertEquals(0, shadowOf(manager()).size());
        assertTrue(DalvoVo.getSession().sweepstakesStarted);
        assertEquals("9.0.0", SRUtils.getPreferenceString("new_version", null));
        assertEquals("Version 9 is out", SRUtils.getPreferenceString("new_version_message", null));

        // A blank title gives its place to the message.
        push("type", "7", "title", "", "message", "Read this", "messageLink", "https://example.org/news");
        assertEquals("Read this", SRUtils.getPreferenceString("new_message", null));
        assertEquals("https://example.org/news", SRUtils.getPreferenceString("new_message_link", null));
        // Type 7 still posts under id 700 without a live session, and its content intent carries
        // messageLink.
        Notification n = posted(700);
        assertEquals("Read this", text(n, Notification.EXTRA_TITLE));
        assertEquals("https://example.org/news", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("messageLink"));
    }

    @Test
    public void tokenRefreshObtainsATokenWhenThereIsNone() throws Exception {
        // Clearing the static instance means no token is held. After the refresh service runs, the
        // new instance has its token field set.
        setStatic(FirebaseInstanceId.class, "instance", null);
        Robolectric.buildService(SRFBInstanceIDService.class, new Intent()).create().startCommand(0, 1);
        Field token = FirebaseInstanceId.class.getDeclaredField("token");
        token.setAccessible(true);
        assertNotNull(token.get(staticField(FirebaseInstanceId.class, "instance")));
    }
}
