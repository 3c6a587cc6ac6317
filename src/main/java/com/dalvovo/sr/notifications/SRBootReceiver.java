package com.dalvovo.sr.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.AppConstants;
import com.dalvovo.sr.utils.Logger;
import com.dalvovo.sr.utils.SRUtils;

/**
 * Responsible for what happens to active alarms when device restarts.
 */
public class SRBootReceiver
        extends BroadcastReceiver
        implements AppConstants {

    private static final Logger log = new Logger("SRBootReceiver");

    public SRBootReceiver() { }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.logInfo("onReceive()");

        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            // The context must be set before the preference read and the reminder call below use
            // SRUtils.
            SRUtils.setContext(context);

            log.logInfo("[onReceive] - Enabling reminder.");
            long reminderTimeSet = SRUtils.getPreferenceLong("reminder_set_time");
            log.logVerbose("reminderTimeSet: " + reminderTimeSet);
            long interval = DalvoVo.getSessionTimeoutMillis();
            // 432000000 ms is 5 days and 300000 ms is 5 minutes. A reminder set 2 days before boot
            // gets 259200000 ms left. With no stored time, the session timeout is used.
            if (reminderTimeSet > 0) {
                // 5 days after the reminder was set, or 5 minutes if that time has already passed.
                interval = System.currentTimeMillis() >= reminderTimeSet + 432000000L
                        ? 300000L : (reminderTimeSet + 432000000L) - System.currentTimeMillis();
            }

            // setReminder stores the current time as reminder_set_time again.
            DalvoVo.getNotificationManager().setReminder(interval);
        } // if
    } // onReceive(Context, Intent)

} // class SRBootReceiver
