/*
 * Checks what starting MainActivity leaves behind: a session, a scheduled alarm and a stored
 * reminder time. It also checks that removing a fragment listener after the activity is destroyed
 * does not throw.
 */
package com.dalvovo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.dalvovo.appname.MainActivity;
import com.dalvovo.sr.DalvoVo;
import com.dalvovo.sr.derived.BaseFeedFragment;
import com.dalvovo.sr.utils.SRUtils;

import org.junit.Test;

public class AppStartTest extends AppTestBase {

    @Test
    public void mainActivityStartsTheSession() {
        MainActivity activity = startApp();

        assertNotNull(DalvoVo.getSession());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(SRUtils.getPreferenceLong("reminder_set_time") > 0);
        // Once the app has started, a further initialize call is expected to return false.
        assertFalse(DalvoVo.initialize());

        // A listener that leaves after the app finished is let go without a crash.
        BaseFeedFragment home = homeFragment();
        controller.pause().stop().destroy();
        DalvoVo.removeListener(home);
    }
}
