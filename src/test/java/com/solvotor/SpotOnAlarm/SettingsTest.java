/*
 * Tests the Settings screen. Two options open an AlertDialog whose view is a NumberPicker, and
 * pressing OK saves the chosen length to shared preferences. A seek bar sets the system alarm
 * stream volume. ok() idles the main looper after the click, so the save has run before the
 * preferences are read.
 */
package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static NumberPicker picker(AlertDialog dialog) {
        // The dialog's custom view is the NumberPicker itself, so the cast holds as long as the
        // dialog sets it directly.
        return (NumberPicker) shadowOf(dialog).getView();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickersSaveSnoozeAndFadeInLengths() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        SharedPreferences postavke = settings.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);

        settings.findViewById(R.id.tvDuzinaSn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // With nothing saved yet, the snooze picker starts at 10.
        assertEquals(10, picker(dialog).getValue());
        picker(dialog).setValue(1);
        ok(dialog);
        // The snooze length is saved as text with its unit, in the singular for 1: "1 minute",
        // then "15 minutes".
        assertEquals("1 minute", postavke.getString("SnoozeDuzina", ""));

        settings.findViewById(R.id.tvDuzinaSn).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Reopening the dialog shows the value saved just before.
        assertEquals(1, picker(dialog).getValue());
        picker(dialog).setValue(15);
        ok(dialog);
        assertEquals("15 minutes", postavke.getString("SnoozeDuzina", ""));

        settings.findViewById(R.id.tvDuzinaFade).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        picker(dialog).setValue(2);
        ok(dialog);
        // The fade-in length is stored as an int under FadeDuzina, not as text. A picker value of
        // 2 is saved as 10000.
        assertEquals(10000, postavke.getInt("FadeDuzina", 0));
    }

    @Test
    public void seekBarSetsTheAlarmVolume() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        SeekBar seekBar = settings.findViewById(R.id.sbGlasnoca);
        AudioManager audio = settings.getSystemService(AudioManager.class);
        // The seek bar's range matches the alarm stream's maximum, so progress maps straight onto
        // volume steps.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), seekBar.getMax());
        // Calls the listener directly as a user change. Progress 3 must set the alarm stream
        // volume to 3.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }
}
