package com.solvotor.SpotOnAlarm;

import android.support.v7.app.AppCompatActivity;

public class ShowAlarm extends AppCompatActivity {
}
