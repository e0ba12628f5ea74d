package com.solvotor.SpotOnAlarm;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's launcher (README): does the Android host's part under Robolectric. It starts
 * the Web API stand-in and the launcher activity, hands it the sign-in result, lets its looper run
 * and prints what the main screen shows. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.webApi();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.signIn(main, "start-token");
        final SharedPreferences postavke = main.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        StandIns.waitFor(() -> postavke.contains("ID"));
        final long kraj = System.currentTimeMillis() + 3000;
        StandIns.waitFor(() -> System.currentTimeMillis() > kraj);
        System.out.println("Signed in as " + postavke.getString("ID", "") + ". The main screen shows:");
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
