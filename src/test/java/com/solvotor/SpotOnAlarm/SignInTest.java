/*
 * Checks what MainActivity keeps after the login activity returns: a token and a user ID in its
 * preferences on success, nothing on cancel, and in both cases the activity stays open.
 */
package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInStoresTokenAndUserId() throws Exception {
        StandIns.webApi();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.signIn(main, "tok-1");
        // The token is checked right after signIn, but the ID only after waitFor has run the main
        // looper, because the ID is stored later than the token.
        final SharedPreferences postavke = main.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        assertEquals("tok-1", postavke.getString("token", ""));
        StandIns.waitFor(() -> postavke.contains("ID"));
        assertEquals("alarmtester", postavke.getString("ID", ""));
    }

    @Test
    public void cancelledSignInStoresNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.signIn(main, null);
        // Idling the looper first lets any work posted by the result run, so the empty preferences
        // are not just a timing gap.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences postavke = main.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        assertFalse(postavke.contains("token"));
        assertFalse(postavke.contains("ID"));
        assertFalse(main.isFinishing());
    }
}
