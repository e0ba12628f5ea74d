/*
 * Tests the alarm list in MainActivity. The add button adds a record, and a long press opens a
 * delete dialog. Each row's switch schedules or cancels an AlarmManager alarm while updating the
 * stored record, the earliest-alarm key and a notification. Rows are reached with red, prekidac
 * and obrisi, which SpotOnWidgetTest reuses. Records live in the preference set SpisakAlarma as
 * id;time;days;on flag;cover name.
 */
package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WakeFragmentTest {

    /**
     * The days field with both separators, so that "0;07:30" + DANI + "false;maliKaver.jpg" gives
     * a full record for weekdays.
     */
    private static final String DANI = ";Mon, Tue, Wed, Thu, Fri;";

    /** Lays the list out as the screen would and returns row i. */
    static View red(ListView lv, int i) {
        // A ListView creates row views only during layout. With exact 1000 by 2000 specs the rows
        // fit unscrolled, so child i is adapter position i.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1000, 2000);
        return lv.getChildAt(i);
    }

    static Switch prekidac(ListView lv, int i) {
        return red(lv, i).findViewById(R.id.swPaliAlarm);
    }

    static void obrisi(ListView lv, int i) {
        // Calls the long-click listener directly, passing row i as the view and i as both position
        // and id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, red(lv, i), i, i);
        // Requires that the long press opened a dialog with a delete button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
    }

    private static ShadowAlarmManager alarmi(Context c) {
        return shadowOf(c.getSystemService(AlarmManager.class));
    }

    @Test
    public void addThenDeleteAlarm() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences postavke = main.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        ListView lv = main.findViewById(R.id.lvAlarmi);
        // A fresh install shows one default alarm.
        assertEquals(1, lv.getCount());
        // The only row cannot be deleted: no dialog opens.
        lv.getOnItemLongClickListener().onItemLongClick(lv, red(lv, 0), 0, 0);
        assertNull(ShadowDialog.getLatestDialog());

        main.findViewById(R.id.fab).performClick();
        // The new record takes id 1 with time 08:00.
        assertEquals(2, lv.getCount());
        Set<String> spisak = postavke.getStringSet("SpisakAlarma", null);
        assertEquals(2, spisak.size());
        assertTrue(spisak.toString(), spisak.toString().contains("1;08:00"));

        // Alarm 1 gets a playlist so that its switch can stay on; switchWithoutSongTurnsBackOff
        // shows a switch without a song flipping back.
        postavke.edit().putString("1-uri", "spotify:playlist:pl1").putString("1-plejlista", "Jutro")
                .putString("1-ImeAlarma", "Gym").apply();
        // Cover files are named id-maliKaver.jpg in the profile folder, and this one must be gone
        // after the delete.
        File kaver = new File(main.getDir("profile", 0), "1-maliKaver.jpg");
        kaver.createNewFile();
        prekidac(lv, 1).performClick();
        assertEquals(1, alarmi(main).getScheduledAlarms().size());

        // Deleting alarm 1 must remove its record, its 1- keys, its cover file and its scheduled
        // alarm, leaving record 0.
        obrisi(lv, 1);
        assertEquals(1, lv.getCount());
        assertEquals(1, postavke.getStringSet("SpisakAlarma", null).size());
        assertTrue(postavke.getStringSet("SpisakAlarma", null).iterator().next().startsWith("0;"));
        assertFalse(postavke.contains("1-uri"));
        assertFalse(kaver.exists());
        assertTrue(alarmi(main).getScheduledAlarms().isEmpty());
        // A new alarm gets id 1 again and starts without the deleted one's label.
        main.findViewById(R.id.fab).performClick();
        assertEquals("", ((TextView) red(lv, 1).findViewById(R.id.txtLabel)).getText().toString());
    }

    @Test
    public void switchSchedulesAndCancelsAlarm() {
        SharedPreferences postavke = RuntimeEnvironment.getApplication().getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        postavke.edit().putStringSet("SpisakAlarma", new HashSet<>(Arrays.asList(
                        "0;07:30" + DANI + "false;maliKaver.jpg", "1;09:00" + DANI + "false;maliKaver.jpg")))
                .putString("0-uri", "spotify:album:al1").putString("0-plejlista", "Morning Album")
                .putBoolean("0-chekboksNotifaj", true).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = main.findViewById(R.id.lvAlarmi);
        NotificationManager nm = main.getSystemService(NotificationManager.class);

        prekidac(lv, 0).performClick();
        assertEquals(1, alarmi(main).getScheduledAlarms().size());
        // The scheduled PendingIntent carries the alarm id, 0, as its request code.
        assertEquals(0, shadowOf(alarmi(main).getNextScheduledAlarm().operation).getRequestCode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for "));
        Notification n = shadowOf(nm).getNotification(0);
        // With 0-chekboksNotifaj set, the notification's big text ends with the ringtone name
        // taken from 0-plejlista.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
                .endsWith("Alarm ringtone: Morning Album"));
        assertTrue(postavke.getString("NajRanijiAlarm", "").startsWith("0;"));
        // Only the on flag, the fourth field, changed from false to true.
        assertTrue(postavke.getStringSet("SpisakAlarma", null).contains("0;07:30" + DANI + "true;maliKaver.jpg"));
        assertTrue(prekidac(lv, 0).isChecked());

        prekidac(lv, 0).performClick();
        assertTrue(alarmi(main).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(nm).getNotification(0));
        // With no alarm on, the earliest-alarm key holds the text No alarms rather than a record.
        assertEquals("No alarms", postavke.getString("NajRanijiAlarm", ""));
        assertTrue(postavke.getStringSet("SpisakAlarma", null).contains("0;07:30" + DANI + "false;maliKaver.jpg"));
        assertFalse(prekidac(lv, 0).isChecked());
    }

    /** A 12-hour PM alarm (English marker, as AlarmSetUp saves it) where the device speaks Spanish. */
    @Test
    @Config(qualifiers = "es")
    public void switchSchedulesEveningAlarmInAnotherLanguage() {
        Context app = RuntimeEnvironment.getApplication();
        // TIME_12_24 set to 12 puts the device in 12-hour mode. The stored time keeps the English
        // PM marker while the locale is Spanish, and the alarm must still ring at 20:15, not
        // 08:15.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        app.getSharedPreferences("com.solvotor.SpotOnAlarm", 0).edit()
                .putStringSet("SpisakAlarma", Collections.singleton("0;08:15 PM" + DANI + "false;maliKaver.jpg"))
                .putString("0-vrijemeAlarma", "08:15 PM").putString("0-uri", "spotify:track:t1").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        prekidac((ListView) main.findViewById(R.id.lvAlarmi), 0).performClick();
        Calendar zvoni = Calendar.getInstance();
        zvoni.setTimeInMillis(alarmi(main).getNextScheduledAlarm().triggerAtTime);
        assertEquals(20, zvoni.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, zvoni.get(Calendar.MINUTE));
    }

    @Test
    public void switchWithoutSongTurnsBackOff() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = main.findViewById(R.id.lvAlarmi);
        String dani = ((TextView) red(lv, 0).findViewById(R.id.txtDani)).getText().toString();
        // Alarm 0 of a fresh install has no song, so the switch flips back off and nothing is
        // scheduled.
        prekidac(lv, 0).performClick();
        assertFalse(prekidac(lv, 0).isChecked());
        assertTrue(alarmi(main).getScheduledAlarms().isEmpty());
        // Opened again, the default row shows as it did before.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        lv = main.findViewById(R.id.lvAlarmi);
        // The days text matches the one read before the click, so the failed switch left the
        // stored default row unchanged.
        assertEquals(dani, ((TextView) red(lv, 0).findViewById(R.id.txtDani)).getText().toString());
        assertFalse(prekidac(lv, 0).isChecked());
    }
}
