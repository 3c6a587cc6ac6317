/*
 * Checks the comeback reminder: the alarm set five days after reminder_set_time, the notification
 * shown when that alarm fires, and how SRBootReceiver reschedules after a reboot. Alarms are read
 * through ShadowAlarmManager. Times are compared within 5000 ms because the code under test reads
 * the clock slightly before or after the test does.
 */
package com.dalvovo.sr.notifications;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dalvovo.AppTestBase;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.utils.SRUtils;
import com.sr.feedsapp.allclash.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppTestBase {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the pending reminder as the alarm service does; the alarm leaves the schedule. */
    private static void fireReminder() throws Exception {
        // send() fires the alarm's PendingIntent, and idling the main looper lets the resulting
        // work run before the test reads its outcome.
        alarms().getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Boots with the given reminder time stored and returns the delay of the alarm it sets. */
    private static long bootDelay(long reminderSetTime) {
        SRUtils.setPreference("reminder_set_time", reminderSetTime);
        new SRBootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The delay is measured from the test's own clock, so it is a few milliseconds short;
        // callers compare it within 5 s.
        return alarms().getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
    }

    @Test
    public void reminderShowsComebackNotificationAndSchedulesTheNext() throws Exception {
        startApp();
        long setTime = SRUtils.getPreferenceLong("reminder_set_time");
        // peek leaves the alarm scheduled, so fireReminder can still take it.
        assertEquals(setTime + 5 * DAY, alarms().peekNextScheduledAlarm().triggerAtTime, 5000);

        fireReminder();
        Notification n = shadowOf(notifications()).getNotification(0);
        assertEquals(SRUtils.getAppFullName(), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(SRUtils.getString(R.string.comeback_message), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing the reminder posts notification 0 and starts a new five-day period from now,
        // which is also stored as reminder_set_time.
        assertEquals(System.currentTimeMillis() + 5 * DAY, alarms().getNextScheduledAlarm().triggerAtTime, 5000);
        assertEquals(System.currentTimeMillis(), SRUtils.getPreferenceLong("reminder_set_time"), 5000);
    }

    @Test
    public void reminderWithoutLiveSessionShowsNothingAndStops() throws Exception {
        DalvoVo.initialize();
        fireReminder();
        assertEquals(0, shadowOf(notifications()).size());
        // Without a live session nothing is posted and no next alarm is set, so the reminders
        // stop.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void bootSchedulesWhatIsLeftOfFiveDays() {
        long setTime = System.currentTimeMillis() - 2 * DAY;
        SRUtils.setPreference("reminder_set_time", setTime);
        // This boot is sent as a real broadcast rather than by calling the receiver directly. With
        // two of the five days gone, the alarm keeps the original deadline three days ahead, while
        // reminder_set_time is reset to now.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(setTime + 5 * DAY, alarms().getNextScheduledAlarm().triggerAtTime, 5000);
        assertEquals(System.currentTimeMillis(), SRUtils.getPreferenceLong("reminder_set_time"), 5000);
    }

    @Test
    public void bootAfterFiveDaysRemindsInFiveMinutesAndWithoutStoredTimeInFiveDays() {
        // Once five or more days have passed, the reminder comes after 300000 ms, which is five
        // minutes. With no stored time, the full five days are used.
        assertEquals(300000L, bootDelay(System.currentTimeMillis() - 5 * DAY), 5000);
        SRUtils.removePreference("reminder_set_time");
        new SRBootReceiver().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(5 * DAY, alarms().getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 5000);
    }
}
