/*
 * Robolectric tests that drive AlarmSetUp from choosing music to pressing save. Each test then
 * checks what was stored in the app's shared preferences and scheduled in AlarmManager. Before
 * every test, signedIn calls StandIns.webApi() and stores a token and user ID, so each screen
 * opens as signed in. The saved alarm is checked as a row in the "SpisakAlarma" set, written as
 * index;time;days;enabled;image. Per-alarm keys are prefixed with that index, and cover images are
 * written to the app's "profile" directory.
 */
package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AlarmSetUpTest {

    /**
     * The shared preferences file that every screen in the app reads, opened by name with mode 0.
     */
    private Context app;
    private SharedPreferences postavke;
    /**
     * The Robolectric view of the system AlarmManager, used to read which alarm was scheduled and
     * when.
     */
    private ShadowAlarmManager alarmi;

    @Before
    public void signedIn() throws Exception {
        StandIns.webApi();
        app = RuntimeEnvironment.getApplication();
        postavke = app.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        // A stored token and ID are what the screens take as a signed-in user. Each test starts
        // from "tok-1" and "alarmtester".
        postavke.edit().putString("token", "tok-1").putString("ID", "alarmtester").apply();
        alarmi = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private AlarmSetUp otvori(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the test touches them.
        return Robolectric.buildActivity(AlarmSetUp.class, intent).setup().get();
    }

    private String u(String vrijeme) {
        // Builds the time text the app is expected to show and save, which depends on the clock
        // format. "07:30" stays as it is in 24-hour mode and becomes "07:30 AM" otherwise. It only
        // fits morning times, and every time used here is before noon.
        return DateFormat.is24HourFormat(app) ? vrijeme : vrijeme + " AM";
    }

    @Test
    public void playlistFromFindPlaylistsIsSavedAndScheduled() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((TabLayout) main.get().findViewById(R.id.tlGlavni)).getTabAt(1).select();
        ListView lvAlarmi = main.get().findViewById(R.id.lvAlarmi);
        shadowOf(main.get()).clearNextStartedActivities();
        // Tapping row 0 of the Wake tab's alarm list is what opens the editor. The intent
        // MainActivity builds is captured and reused below, so the editor gets the same extras.
        lvAlarmi.performItemClick(lvAlarmi.getAdapter().getView(0, null, lvAlarmi), 0, 0);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(AlarmSetUp.class.getName(), intent.getComponent().getClassName());

        AlarmSetUp setUp = otvori(intent);
        TimePicker tp = setUp.findViewById(R.id.tpVrijeme);
        tp.setCurrentHour(7);
        tp.setCurrentMinute(30);
        // A new alarm starts on Mon-Fri: this leaves Fri and adds Sun.
        for (int id : new int[]{R.id.tbPon, R.id.tbUto, R.id.tbSri, R.id.tbCet, R.id.tbNed}) {
            setUp.findViewById(id).performClick();
        }
        ((EditText) setUp.findViewById(R.id.etImeAlarma)).setText("Work");
        // The playlist button starts the picker for a result, and its extra "zaPrikazat" names the
        // kind of list to show.
        setUp.findViewById(R.id.btnPlejliste).performClick();
        ShadowActivity.IntentForResult trazi = shadowOf(setUp).getNextStartedActivityForResult();
        assertEquals("Playlists", trazi.intent.getStringExtra("zaPrikazat"));

        // Robolectric does not run the started activity, so the picker is built from the captured
        // intent. Its result is later passed back with receiveResult.
        FindPlaylists fp = Robolectric.buildActivity(FindPlaylists.class, trazi.intent).setup().get();
        RecyclerView rv = fp.findViewById(R.id.lvPlaylists);
        StandIns.waitFor(() -> rv.getAdapter() != null);
        // The RecyclerView makes no view holders until it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition(0) would return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Picking a row finishes the picker. Waiting for that ensures the result intent has been
        // set before it is read.
        StandIns.waitFor(fp::isFinishing);
        shadowOf(setUp).receiveResult(trazi.intent, Activity.RESULT_OK, shadowOf(fp).getResultIntent());

        setUp.findViewById(R.id.btnSpremi).performClick();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));
        // Works out the expected trigger time: today at 07:30:00, moved forward one day at a time
        // while it is in the past or not a Friday or Sunday. Run on a Wednesday at 09:00, it skips
        // Wednesday and Thursday and lands on Friday 07:30.
        Calendar ocekivano = Calendar.getInstance();
        ocekivano.set(Calendar.HOUR_OF_DAY, 7);
        ocekivano.set(Calendar.MINUTE, 30);
        ocekivano.set(Calendar.SECOND, 0);
        while (ocekivano.before(Calendar.getInstance())
                || ocekivano.get(Calendar.DAY_OF_WEEK) != Calendar.FRIDAY && ocekivano.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            ocekivano.add(Calendar.DATE, 1);
        }
        // The times are compared in whole seconds, because the expected Calendar keeps the current
        // milliseconds.
        assertEquals(ocekivano.getTimeInMillis() / 1000, alarmi.getNextScheduledAlarm().triggerAtTime / 1000);
        // Index 0, the chosen time and days, enabled, and the small cover image name.
        assertEquals(Collections.singleton("0;" + u("07:30") + ";Fri, Sun;true;maliKaver.jpg"),
                postavke.getStringSet("SpisakAlarma", null));
        assertEquals("spotify:playlist:rEqmSM9wCZ7Uw9xfogoEmv", postavke.getString("0-uri", ""));
        assertEquals("Morning Boost", postavke.getString("0-plejlista", ""));
        File profil = app.getDir("profile", Context.MODE_PRIVATE);
        // The two cover files carry the alarm index as a prefix, while pozadina.jpg does not.
        for (String ime : new String[]{"0-maliKaver.jpg", "0-thumbnail.jpg", "pozadina.jpg"}) {
            assertTrue(ime, new File(profil, ime).length() > 0);
        }
        assertTrue(setUp.isFinishing());

        // Back on the Wake tab the row shows the saved alarm.
        main.pause().resume();
        View red = lvAlarmi.getAdapter().getView(0, null, lvAlarmi);
        assertEquals(u("07:30"), ((TextView) red.findViewById(R.id.txtVrijeme)).getText().toString());
        assertEquals("Fri, Sun", ((TextView) red.findViewById(R.id.txtDani)).getText().toString());
        assertEquals("Work", ((TextView) red.findViewById(R.id.txtLabel)).getText().toString());
        assertTrue(((Switch) red.findViewById(R.id.swPaliAlarm)).isChecked());
    }

    @Test
    public void recentTrackIsSavedAndScheduled() {
        // Opens the editor directly with index "0", without going through MainActivity.
        AlarmSetUp setUp = otvori(new Intent(app, AlarmSetUp.class).putExtra("instanca", "0").putExtra("izabraniRed", "0"));
        ListView lvRecent = setUp.findViewById(R.id.lvRecent);
        // The recent-tracks list gets its adapter only once loading finishes.
        StandIns.waitFor(() -> lvRecent.getAdapter() != null);
        ImageView ivKaver = setUp.findViewById(R.id.ivKaver);
        // The current cover is kept so the wait below ends only once a different drawable has been
        // set for the tapped track.
        Drawable prije = ivKaver.getDrawable();
        lvRecent.performItemClick(lvRecent.getAdapter().getView(0, null, lvRecent), 0, 0);
        StandIns.waitFor(() -> ivKaver.getDrawable() != prije);

        setUp.findViewById(R.id.btnSpremi).performClick();

        assertEquals("spotify:track:jgVvVqE1SkHbn88HxjSI6b", postavke.getString("0-uri", ""));
        assertEquals("City After Dark - Jonas Reed", postavke.getString("0-pjesma", ""));
        // Time and days were left unchanged, so the row shows the editor's starting values of
        // 08:00 and Mon-Fri.
        assertEquals(Collections.singleton("0;" + u("08:00") + ";Mon, Tue, Wed, Thu, Fri;true;maliKaver.jpg"),
                postavke.getStringSet("SpisakAlarma", null));
        assertTrue(alarmi.getNextScheduledAlarm() != null);
        assertTrue(new File(app.getDir("profile", Context.MODE_PRIVATE), "0-maliKaver.jpg").length() > 0);
    }

    @Test
    public void withoutMusicTheAlarmIsSavedOff() {
        AlarmSetUp setUp = otvori(new Intent(app, AlarmSetUp.class).putExtra("instanca", "0").putExtra("izabraniRed", "0"));
        ((EditText) setUp.findViewById(R.id.etImeAlarma)).setText("Gym");

        setUp.findViewById(R.id.btnSpremi).performClick();

        // With no music chosen, the alarm is still saved but its enabled flag is false.
        assertEquals(Collections.singleton("0;" + u("08:00") + ";Mon, Tue, Wed, Thu, Fri;false;maliKaver.jpg"),
                postavke.getStringSet("SpisakAlarma", null));
        assertEquals("Gym", postavke.getString("0-ImeAlarma", ""));
        // peekNextScheduledAlarm leaves the queue as it is. Null means nothing was scheduled.
        assertNull(alarmi.peekNextScheduledAlarm());
        assertTrue(setUp.isFinishing());
    }
}
