package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import webapi.WebApiStub;

@RunWith(RobolectricTestRunner.class)
public class SleepFragmentTest {

    private WebApiStub.Player player;
    private ShadowNotificationManager notifikacije;

    /**
     * Signed in, opens the app, sets the timer and taps row red of the list rvId, then picks device
     * uredjaj in the dialog; returns the timer notification.
     */
    private Notification pusti(int minuta, int rvId, int red, int uredjaj) throws Exception {
        player = StandIns.webApi().player();
        Context app = RuntimeEnvironment.getApplication();
        // Written with commit before the activity is built, so the activity starts with a token
        // and ID already stored.
        app.getSharedPreferences("com.solvotor.SpotOnAlarm", 0).edit()
                .putString("token", "tok-1").putString("ID", "alarmtester").commit();
        notifikacije = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView rvSleep = main.findViewById(R.id.rvSleepPL);
        final RecyclerView rvMoje = main.findViewById(R.id.rvMojePL);
        StandIns.waitFor(() -> rvSleep.getAdapter() != null && rvMoje.getAdapter() != null);
        assertEquals(3, rvSleep.getAdapter().getItemCount());
        assertEquals(3, rvMoje.getAdapter().getItemCount());

        ((NumberPicker) main.findViewById(R.id.npMinute)).setValue(minuta);
        RecyclerView rv = main.findViewById(rvId);
        // Without a measure and layout pass the RecyclerView has no bound rows, and
        // findViewHolderForAdapterPosition would give null.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(red).itemView.performClick();
        StandIns.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(uredjaj);
        // 65555 is the id the timer notification is posted under in both tests.
        StandIns.waitFor(() -> notifikacije.getNotification(65555) != null);
        assertTrue(player.playing);
        return notifikacije.getNotification(65555);
    }

    private static String tekst(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playsOnPickedDeviceAndPausesWhenTimerRunsOut() throws Exception {
        // Two minutes, the first row of the sleep list, and the second device in the dialog (index
        // 1).
        Notification n = pusti(2, R.id.rvSleepPL, 0, 1);
        assertEquals("spotify:playlist:bjL5DZPjN0MEQ7wjJJibaZ", player.contextUri);
        assertEquals("d6ba2b0aee0ca923732881584d8c4fa2815d2802", player.deviceId);
        assertEquals("Deep Sleep", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 minutes left", tekst(n));

        // idleFor advances the paused main looper's clock by one minute, which runs the per-minute
        // update. "2 minutes left" becomes "1 minute left", and a second minute removes the
        // notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("1 minute left", tekst(notifikacije.getNotification(65555)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertNull(notifikacije.getNotification(65555));
        StandIns.waitFor(() -> !player.playing);
    }

    @Test
    public void notificationActionsAddTimeAndStopThroughAutoStart() throws Exception {
        Notification n = pusti(30, R.id.rvMojePL, 1, 0);
        assertEquals("spotify:playlist:nEN5N1aE6PwZPf1Qh6yYTW", player.contextUri);
        assertEquals("30 minutes left", tekst(n));

        // The second action adds ten minutes, taking 30 to 40; the first action stops the timer
        // and removes the notification.
        n.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40 minutes left", tekst(notifikacije.getNotification(65555)));

        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifikacije.getNotification(65555));
        StandIns.waitFor(() -> !player.playing);
    }
}
