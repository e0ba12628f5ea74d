/*
 * Checks that both the boot-completed and the package-replaced broadcast reschedule the saved
 * alarms whose enabled flag is true. The helper stores four alarms, sends the broadcast, runs the
 * main looper and collects the request code of each scheduled PendingIntent. Only indices 0 and 2
 * are enabled, so both tests expect exactly {0, 2}.
 */
package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class AutoStartBootTest {

    /** Sends the system broadcast and returns the request codes of the alarms then scheduled. */
    private static Set<Integer> zakazanoPosle(String akcija) {
        Application app = RuntimeEnvironment.getApplication();
        String dani = ";Mon, Tue, Wed, Thu, Fri;";
        // All four rows share the Mon-Fri list. Indices 0 and 2 are enabled, while 1 and the
        // two-digit 10 are disabled. Each index also has a "-uri" key holding a track, playlist or
        // album.
        app.getSharedPreferences("com.solvotor.SpotOnAlarm", 0).edit()
                .putStringSet("SpisakAlarma", new HashSet<>(Arrays.asList("0;06:15" + dani + "true;maliKaver.jpg",
                        "1;07:00" + dani + "false;maliKaver.jpg", "2;07:45" + dani + "true;maliKaver.jpg",
                        "10;08:30" + dani + "false;maliKaver.jpg")))
                .putString("0-uri", "spotify:track:t1").putString("1-uri", "spotify:playlist:p1")
                .putString("2-uri", "spotify:album:a1").putString("10-uri", "spotify:track:t2").apply();
        app.sendBroadcast(new Intent(akcija));
        // The broadcast is delivered through the main looper, so it must be idled before the
        // scheduled alarms are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The codes are kept in a sorted set so a failure message lists them in order. Set
        // equality ignores order anyway.
        Set<Integer> kodovi = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // The request code of each PendingIntent is the alarm index, which is what the
            // expected {0, 2} compares against.
            kodovi.add(shadowOf(a.operation).getRequestCode());
        }
        return kodovi;
    }

    @Test
    public void bootSchedulesOnlyEnabledAlarms() {
        assertEquals(new TreeSet<>(Arrays.asList(0, 2)), zakazanoPosle(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void updateSchedulesOnlyEnabledAlarms() {
        assertEquals(new TreeSet<>(Arrays.asList(0, 2)), zakazanoPosle(Intent.ACTION_MY_PACKAGE_REPLACED));
    }
}
