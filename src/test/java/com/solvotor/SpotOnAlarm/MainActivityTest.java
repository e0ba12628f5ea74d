/*
 * Tests MainActivity's two tabs and the screen each options menu item leads to. start() builds a
 * resumed MainActivity and takes the for-result launch made at startup before any menu item is
 * pressed. Menu items are pressed by calling onOptionsItemSelected with a RoboMenuItem of the
 * item's id, without inflating a real menu. The last test turns on Robolectric's activity checks
 * to make the store intent fail and checks the fallback launch.
 */
package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivityForResult(); // the sign-in request
        return main;
    }

    @Test
    public void launchShowsSleepAndWakeTabs() {
        MainActivity main = start();
        TabLayout tabs = main.findViewById(R.id.tlGlavni);
        ViewPager pager = main.findViewById(R.id.vpGlavni);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Sleep", tabs.getTabAt(0).getText().toString());
        assertEquals("Wake", tabs.getTabAt(1).getText().toString());
        assertEquals(2, pager.getAdapter().getCount());
        // Selecting the second tab must move the ViewPager to page 1.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void menuOpensSettingsFaqFeedbackAndStorePage() {
        MainActivity main = start();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.ibSettings));
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.m_faq));
        // The FAQ item opens a dialog, not an activity. Its text view must hold the faq_text
        // string resource.
        TextView faq = ShadowDialog.getLatestDialog().findViewById(R.id.tvFAQ);
        assertEquals(main.getText(R.string.faq_text).toString(), faq.getText().toString());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.m_feedback));
        // Feedback is started as a chooser, and the ACTION_SEND intent sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.m_playstore));
        // Activity checks are off by default, so the store intent with the "market" scheme is
        // recorded as started.
        assertEquals("market", shadowOf(main).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void storePageFallsBackToTheWebWithoutAStoreApp() {
        MainActivity main = start();
        Application app = RuntimeEnvironment.getApplication();
        // With checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException. Only the web URL below is given a resolver.
        shadowOf(app).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The intent registered here must equal the one the screen builds for the web page, or it
        // will not resolve either.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=YOUR_APP_ID")), browser);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.m_playstore));
        // The market intent has no resolver, so what gets started is the https store page.
        assertTrue(shadowOf(main).getNextStartedActivity().getData().toString().startsWith("https://play.google.com/"));
    }
}
