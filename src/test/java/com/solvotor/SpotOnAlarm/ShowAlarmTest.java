/*
 * Tests ShowAlarm, the ringing screen. zvoni() stores alarm 3 with snooze, shuffle, fade-in and
 * vibration on, then schedules it through MainActivity.UpaliAlarm. It fires the scheduled
 * PendingIntent, opens ShowAlarm from the intent that was started, and waits until the player
 * reports the alarm's playlist playing. Each test then snoozes, by button or notification action,
 * or dismisses. The checks cover player state, alarms looked up by request code, notification
 * 15555 and the vibrator.
 */
package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import webapi.WebApiStub;

@RunWith(RobolectricTestRunner.class)
public class ShowAlarmTest {

    /**
     * The playlist saved as alarm 3's music. The player must report it as the playing context.
     */
    private static final String URI = "spotify:playlist:rEqmSM9wCZ7Uw9xfogoEmv";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences postavke = app.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
    /**
     * The player object from StandIns.webApi(). The waits read its playing, contextUri, shuffle
     * and volumePercent.
     */
    private WebApiStub.Player player;

    /** Saves enabled alarm 3 (every day, or no days), schedules it, fires it and opens ShowAlarm. */
    private ShowAlarm zvoni(boolean svakiDan) throws Exception {
        player = StandIns.webApi().player();
        // The system clock is set to 24-hour format, so the saved time text takes the "07:30" form
        // used in the row and in "3-vrijemeAlarma".
        android.provider.Settings.System.putString(app.getContentResolver(), android.provider.Settings.System.TIME_12_24, "24");
        // With svakiDan the row lists every day and "3-dani" holds entries from "1-Mon" to
        // "7-Sun". Otherwise both are empty, which makes a one-off alarm. FadeDuzina is set to
        // 1000.
        postavke.edit().putString("token", "tok").putString("ID", "alarmtester")
                .putStringSet("SpisakAlarma", Collections.singleton("3;07:30;" + (svakiDan ? "Mon, Tue, Wed, Thu, Fri, Sat, Sun" : "") + ";true;maliKaver.jpg"))
                .putStringSet("3-dani", svakiDan ? new HashSet<>(Arrays.asList("1-Mon", "2-Tue", "3-Wed", "4-Thu", "5-Fri", "6-Sat", "7-Sun")) : new HashSet<String>())
                .putString("3-vrijemeAlarma", "07:30").putString("3-uri", URI).putString("3-plejlista", "Morning Boost")
                .putBoolean("3-snooze", true).putBoolean("3-shuffle", true).putBoolean("3-fadein", true)
                .putBoolean("3-chekboksVibriraj", true).putInt("FadeDuzina", 1000).apply();
        // Schedules alarm 3 for 07:30 from the hour and minute strings, with enabled true, the
        // playlist name and index 3.
        MainActivity.UpaliAlarm(new String[]{"07", "30"}, true, app, "Morning Boost", 3);
        // Sending the scheduled PendingIntent stands for the alarm going off. Idling the looper
        // lets its broadcast run and start ShowAlarm.
        shadowOf(alarmManager()).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowAlarm.class.getName(), started.getComponent().getClassName());
        ShowAlarm showAlarm = Robolectric.buildActivity(ShowAlarm.class, started).setup().get();
        // The screen starts playback asynchronously. This waits until the player reports playing
        // with the alarm's URI.
        StandIns.waitFor(() -> player.playing && URI.equals(player.contextUri));
        return showAlarm;
    }

    private AlarmManager alarmManager() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns the scheduled alarm whose PendingIntent has the given request code, or null if none
     * is scheduled.
     */
    private ScheduledAlarm zakazan(int requestCode) {
        for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode) {
                return a;
            }
        }
        return null;
    }

    /** Snoozed: paused, the snooze (3 + 555) set SnoozeDuzina (10 min) ahead, screen closed. */
    private void provjeriSnooze(ShowAlarm showAlarm) {
        StandIns.waitFor(() -> !player.playing);
        // The snooze time must be within a minute of ten minutes from now.
        long zaDesetMinuta = System.currentTimeMillis() + 10 * 60 * 1000;
        assertTrue(Math.abs(zakazan(558).getTriggerAtMs() - zaDesetMinuta) < 60 * 1000);
        // Snoozing must cancel the ringing notification, id 15555.
        assertNull(shadowOf(notificationManager()).getNotification(15555));
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(showAlarm.isFinishing());
    }

    @Test
    public void ringsAndSnoozesByButton() throws Exception {
        ShowAlarm showAlarm = zvoni(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The expected player volume is the alarm stream volume as a percentage of its maximum,
        // rounded down by integer division. Volume 5 of 7 gives 71.
        int jacina = audio.getStreamVolume(AudioManager.STREAM_ALARM) * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // The shuffle and volume calls may arrive after playback starts, so both are awaited.
        StandIns.waitFor(() -> player.shuffle && player.volumePercent == jacina);
        assertNotNull(shadowOf(notificationManager()).getNotification(15555));
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        showAlarm.findViewById(R.id.btnSnooze).performClick();
        provjeriSnooze(showAlarm);
    }

    @Test
    public void snoozesByTheNotificationActionThroughAutoStart() throws Exception {
        ShowAlarm showAlarm = zvoni(true);
        // The notification's first action is sent as the system would send it when tapped. Idling
        // delivers it.
        shadowOf(notificationManager()).getNotification(15555).actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        provjeriSnooze(showAlarm);
        // After a snooze from the notification, ShAlPoruka is left as an empty string, not
        // missing.
        assertEquals("", postavke.getString("ShAlPoruka", null));
    }

    @Test
    public void dismissSchedulesTheNextOccurrence() throws Exception {
        ShowAlarm showAlarm = zvoni(true);
        showAlarm.findViewById(R.id.btnDismiss).performClick();
        StandIns.waitFor(() -> !player.playing);
        // The alarm rings every day, so its next occurrence, under request code 3, falls within
        // the next 24 hours.
        long zaDan = zakazan(3).getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(zaDan > 0 && zaDan <= 24 * 60 * 60 * 1000);
        assertTrue(showAlarm.isFinishing());
    }

    @Test
    public void dismissSwitchesAOneOffAlarmOff() throws Exception {
        ShowAlarm showAlarm = zvoni(false);
        showAlarm.findViewById(R.id.btnDismiss).performClick();
        StandIns.waitFor(() -> !player.playing);
        // Dismissing a one-off alarm rewrites its row with enabled false and leaves nothing
        // scheduled under code 3.
        assertEquals(Collections.singleton("3;07:30;;false;maliKaver.jpg"), postavke.getStringSet("SpisakAlarma", null));
        assertNull(zakazan(3));
        assertTrue(showAlarm.isFinishing());
    }
}
