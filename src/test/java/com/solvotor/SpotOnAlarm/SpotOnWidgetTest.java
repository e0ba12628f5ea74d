/*
 * Tests the home-screen widget against the alarm data MainActivity keeps in preferences. The
 * widget shows the earliest switched-on alarm's time, its song name (or its playlist name with a
 * Playlist line) and that alarm's cover from the profile folder. It follows each switch or delete
 * made in the alarm list. The second test covers the widget's tap and the enabled flag, which the
 * enable and disable broadcasts set and clear.
 */
package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

import layout.SpotOnWidget;

@RunWith(RobolectricTestRunner.class)
public class SpotOnWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences postavke = app.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
    private final ShadowAppWidgetManager widgeti = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Idles the main looper first, so that widget updates posted by a switch or delete are applied
     * before the view is read.
     */
    private String tekst(int id, int polje) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) widgeti.getViewFor(id).findViewById(polje)).getText().toString();
    }

    @Test
    public void widgetShowsEarliestAlarm() throws Exception {
        // Alarm 0 rings every day, alarm 1 only three days from now, alarm 2 stays off.
        Calendar za3 = Calendar.getInstance();
        za3.add(Calendar.DATE, 3);
        String dan = za3.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.ENGLISH);
        // Records read id;time;days;on flag;cover name, and all three are stored as off. For
        // example, if today is Monday, dan is Thu and alarm 1 rings only on Thursdays.
        postavke.edit().putStringSet("SpisakAlarma", new HashSet<>(Arrays.asList("0;07:30;Every day;false;maliKaver.jpg",
                        "1;07:30;" + dan + ";false;maliKaver.jpg", "2;09:00;Mon;false;maliKaver.jpg")))
                .putStringSet("0-dani", new HashSet<>(Arrays.asList("1-Mon", "2-Tue", "3-Wed", "4-Thu", "5-Fri", "6-Sat", "7-Sun")))
                .putStringSet("1-dani", new HashSet<>(Arrays.asList("1-" + dan)))
                .putString("0-uri", "spotify:track:t1").putString("0-pjesma", "Song A")
                .putString("1-uri", "spotify:playlist:p1").putString("1-plejlista", "PL B").apply();
        // A 7 by 5 PNG saved under alarm 0's cover name; the width of 7 checked later shows that
        // the widget loaded this very file.
        Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(new File(app.getDir("profile", 0), "0-maliKaver.jpg")));

        new SpotOnWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        assertTrue(postavke.getBoolean("WidgetAktivan", false));
        int id = widgeti.createWidget(SpotOnWidget.class, R.layout.spot_on_widget);
        // All three records are off, so there is no alarm to show.
        assertEquals("No alarms", tekst(id, R.id.txtVrijeme));

        ListView lv = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.lvAlarmi);
        // With only alarm 1 on, the widget shows its playlist name and a Playlist line, joined by
        // the platform line separator.
        WakeFragmentTest.prekidac(lv, 1).performClick();
        assertEquals("PL B" + System.lineSeparator() + "Playlist", tekst(id, R.id.txtDani));

        // Alarm 0 rings every day at 07:30, so its next ringing is at most a day away, before
        // alarm 1's three days.
        WakeFragmentTest.prekidac(lv, 0).performClick();
        String najRaniji = postavke.getString("NajRanijiAlarm", "");
        assertTrue(najRaniji.startsWith("0;"));
        // The second field of the stored earliest record is its time, which is what the widget
        // shows.
        assertEquals(najRaniji.split(";")[1], tekst(id, R.id.txtVrijeme));
        assertEquals("Song A", tekst(id, R.id.txtDani));
        ImageView kaver = widgeti.getViewFor(id).findViewById(R.id.ivCover);
        assertEquals(7, ((BitmapDrawable) kaver.getDrawable()).getBitmap().getWidth());

        WakeFragmentTest.prekidac(lv, 1).performClick();
        assertEquals("Song A", tekst(id, R.id.txtDani));
        // Deleting the switched-off alarm 2 leaves alarm 0 shown.
        WakeFragmentTest.obrisi(lv, 2);
        assertEquals(najRaniji.split(";")[1], tekst(id, R.id.txtVrijeme));
        assertEquals("Song A", tekst(id, R.id.txtDani));

        WakeFragmentTest.prekidac(lv, 0).performClick();
        assertEquals("No alarms", tekst(id, R.id.txtVrijeme));
        assertEquals("", tekst(id, R.id.txtDani));
    }

    @Test
    public void tapOpensAppAndLastWidgetRemovedClearsFlag() {
        new SpotOnWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        int id = widgeti.createWidget(SpotOnWidget.class, R.layout.spot_on_widget);
        widgeti.getViewFor(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // getBoolean defaults to true here, so the assertion passes only if the disable broadcast
        // wrote false, not if it merely removed the key.
        new SpotOnWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(postavke.getBoolean("WidgetAktivan", true));
    }
}
