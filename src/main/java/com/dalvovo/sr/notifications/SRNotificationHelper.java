/*
 * Builds and posts the app's system notifications and schedules a one-time reminder alarm. The
 * constructor must run first. It stores the static instance and the NotificationManager that the
 * static showNotification uses, registers the high-importance channel on API 26 and later, and
 * caches sound, color and vibration. sendNotification and setReminder both build through one
 * reused NotificationCompat.Builder. setReminder does not post its notification; it hands it to
 * SRReminderReceiver through an AlarmManager broadcast.
 */
package com.dalvovo.sr.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.sr.feedsapp.allclash.R;
import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.utils.Logger;
import com.dalvovo.sr.utils.SRUtils;

public final class SRNotificationHelper
        implements AppConstants {

    private static final Logger log = new Logger("SRNotificationManager");

    private static SRNotificationHelper instance;
    /**
     * Static, and set only in the constructor; calling showNotification before any instance is
     * constructed leaves this null.
     */
    private static NotificationManager notificationManager;

    // Accent color used for the notification color and lights.
    private int accentColor;

    private NotificationCompat.Builder builder;
    private long[] vibratePattern;
    private Uri soundUri;

    public SRNotificationHelper() {
        log.logInfo("SRNotificationManager()");

        instance = this;

        notificationManager = (NotificationManager) SRUtils.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 notifications are posted only on a registered channel.
        if (Build.VERSION.SDK_INT >= 26) {
            // The same channel id is passed to the builder in buildNotification, so both must
            // change together.
            notificationManager.createNotificationChannel(new NotificationChannel("dalvovo.android.23",
                    SRUtils.getAppFullName(), NotificationManager.IMPORTANCE_HIGH));
        }

        this.soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        this.accentColor = SRUtils.getColor(R.color.color_accent);

        // Vibration pattern in milliseconds: wait 0, vibrate 350, pause 250, vibrate 350.
        this.vibratePattern = new long[] { 0, 350, 250, 350 };
    } // constructor

    final void sendNotification(int notificationId, String title, String message, String sound, Bundle bundle) {
        log.logInfo("sendNotification() - " + title + " - " + message);

        Intent intent = new Intent(SRUtils.getContext(), MainActivity.class);
        // CLEAR_TOP reuses a MainActivity already in the task and finishes the activities above it
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(bundle);

        // The notification id is the request code, so each notification keeps its own extras; a
        // new one of the same id replaces both the notification and its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(SRUtils.getContext(),
                notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = buildNotification(title, message, sound, pendingIntent);
        showNotification(notificationId, notification);
    } // sendNotification(int, String, String, String, Bundle)


    /**
     * Set one time alarm... used to remind user about the app.
     *
     * @param delay long
     */
    public final void setReminder(long delay) {
        log.logInfo("setReminder() - " + delay);

        // Create no-body notification.
        Intent intent = new Intent(SRUtils.getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and notification id 0 differ from the messaging service's ids (type times
        // 100, such as 100 or 700), so the reminder and pushed notifications do not replace each
        // other.
        PendingIntent pendingIntent = PendingIntent.getActivity(SRUtils.getContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final String sound = "default";
        Notification notification =
                buildNotification(SRUtils.getAppFullName(), SRUtils.getString(R.string.comeback_message), sound, pendingIntent);

        // Create intent & pending intent for AlarmManager to eventually broadcast.
        Intent notifIntent = new Intent(SRUtils.getContext(), SRReminderReceiver.class);
        notifIntent.putExtra("notification_id", 0);
        // The built notification travels as a Parcelable extra, and SRReminderReceiver posts it
        // when the alarm fires.
        notifIntent.putExtra("notification_object", notification);

        // Request code 1 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
        // a new setReminder replaces the pending alarm instead of adding a second one.
        PendingIntent pendingNotifIntent = PendingIntent.getBroadcast(SRUtils.getContext(),
                1, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) SRUtils.getContext()
                .getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts from wall-clock time and wakes the device; for example, a delay of
        // 300000 fires five minutes from now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingNotifIntent);
        log.logInfo("setReminder() - alarm set in TM: " + System.currentTimeMillis());

        // Save time when reminder was set.
        SRUtils.setPreference("reminder_set_time", System.currentTimeMillis());
    } // setReminder(long)

    private Notification buildNotification(String title,
                                   String message,
                                   String soundName,
                                   PendingIntent intent) {

        log.logVerbose("getNotification()");

        // Switch title and message strings if the title was not retrieved from FCM data.
        if (title == null || title.length() == 0 || title.equals("null")) {
            title = message;
            message = "";
        } // if no title

        // The builder is created once and reused. Every call sets all of the fields below again;
        // any field not set here would carry over from the previous notification.
        if (this.builder == null) {
            this.builder = new NotificationCompat.Builder(SRUtils.getContext(), "dalvovo.android.23");
        } // if

        // Only a null, empty or "null" sound name makes the notification silent; any other name,
        // such as "default", plays the cached default notification sound. The lights flash the
        // accent color 500 ms on and 2000 ms off.
        this.builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(intent)
                .setColor(this.accentColor)
                .setVibrate(this.vibratePattern)
                .setSound(soundName == null || soundName.length() == 0 || soundName.equals("null")
                        ? null : this.soundUri)
                .setLights(this.accentColor, 500, 2000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        else {
            this.builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } // else

        return this.builder.build();
    } // getNotification(String, String, String, PendingIntent)

    static void showNotification(int notificationId, Notification notification) {
        log.logInfo("notify() - id: " + notificationId);

        // Posting with an id that is already showing updates that notification instead of adding a
        // new one.
        notificationManager.notify(notificationId, notification);
    } // showNotification()

} // class SRNotificationHelper
