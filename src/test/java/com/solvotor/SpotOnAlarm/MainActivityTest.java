package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsSleepAndWakeTabs() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        TabLayout tabs = a.findViewById(R.id.tlGlavni);
        ViewPager pager = a.findViewById(R.id.vpGlavni);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Sleep", tabs.getTabAt(0).getText().toString());
        assertEquals("Wake", tabs.getTabAt(1).getText().toString());
        assertEquals(2, pager.getAdapter().getCount());
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
    }
}
