/*
 * Builds the pager's pages on demand: position 0 gets a new SleepFragment, position 1 a new
 * WakeFragment, and the page count is the number passed in.
 */
package com.solvotor.SpotOnAlarm;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MyPagerAdapter extends FragmentStatePagerAdapter {

    // Count number of tabs
    private final int mNumOfTabs;

    MyPagerAdapter(FragmentManager fm, int numOfTabs) {
        super(fm);
        this.mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;
        // Each call creates a new fragment; positions other than 0 and 1 return null, so the count
        // passed in should not exceed 2.
        switch (position) {
            case 0:
                fragment = new SleepFragment();
                break;
            case 1:
                fragment = new WakeFragment();
                break;

            default:
                fragment = null;
                break;
        }
        return fragment;
    }

    // Counts the number of tabs
    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
