package com.solvotor.SpotOnAlarm;

import android.support.v4.app.Fragment;

public class SleepFragment extends Fragment {

    static void PrimiPoruku(String poruka) {
    }

    interface OnFragmentInteractionListener {
    }
}
