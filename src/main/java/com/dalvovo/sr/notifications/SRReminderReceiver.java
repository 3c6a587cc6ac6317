package com.dalvovo.sr.notifications;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.utils.Logger;
import com.dalvovo.sr.utils.SRUtils;

public class SRReminderReceiver
        extends BroadcastReceiver
        implements AppConstants {

    private static final Logger log = new Logger("SRReminderReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        log.logVerbose("onReceive()");

        // Only proceed if the session is active.
        if (DalvoVo.isAppAlive()) {
            SRUtils.setContext(context);

            Notification notification = intent.getParcelableExtra("notification_object");
            // Defaults to 0, the same id setReminder puts in the intent.
            int notificationId = intent.getIntExtra("notification_id", 0);
            DalvoVo.getNotificationManager().showNotification(notificationId, notification);

            // Set reminder after reminder interval has passed.
            long interval = DalvoVo.getSessionTimeoutMillis();
            // Default interval to 5 days.
            interval = 432000000L;
            // Rescheduling on each firing repeats the reminder every 5 days while a session stays
            // active. With no active session, no new alarm is set here.
            DalvoVo.getNotificationManager().setReminder(interval);
        } // if
    } // onReceive(Context, Intent)

} // class SRReminderReceiver
