/*
 * Shows and edits three alarm settings: the alarm stream volume, the snooze length and the fade-in
 * length. The volume is never stored by this screen; the slider reads it from the AudioManager in
 * onResume and writes it back when the user drags. The two lengths are loaded from shared
 * preferences into text views. The views, not the preferences, then hold the current values: each
 * dialog first updates its text view, and SpremiPostavke then parses both views and saves them.
 * The screen background is an optional image read from the app's private "profile" directory.
 */
package com.solvotor.SpotOnAlarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Screen for the alarm stream volume, the snooze length and the fade-in length. Both lengths are
 * kept in the "com.solvotor.SpotOnAlarm" preferences.
 */
public class Settings extends AppCompatActivity {

    /**
     * Reassigned by both UcitajPostavke and SpremiPostavke, so it is set once onCreate has loaded
     * the settings.
     */
    private SharedPreferences postavke;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final ImageView ivGlasnoca = findViewById(R.id.ivVolume);
        SeekBar sbGlasnoca = findViewById(R.id.sbGlasnoca);

        // The icon is picked from the slider's layout progress here, before onResume has synced it
        // with the stream; the listener below refreshes it when onResume changes the progress.
        if (sbGlasnoca.getProgress() == 0){
            ivGlasnoca.setImageResource (R.drawable.ic_mute);
        } else {
            ivGlasnoca.setImageResource (R.drawable.ic_volume);
        }

        sbGlasnoca.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // b is true only for user drags; the setProgress call in onResume arrives with
                // false, so syncing the slider changes only the icon and never writes the volume
                // back. Flag 0 asks for no UI or sound on the change.
                if (b){
                    AudioManager mAudioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));
                    assert mAudioManager != null;
                    mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, i, 0);
                }

                if (i == 0){
                    ivGlasnoca.setImageResource (R.drawable.ic_mute);
                } else {
                    ivGlasnoca.setImageResource (R.drawable.ic_volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Fills both text views from preferences; the dialogs and SpremiPostavke parse their text,
        // so this must run before either dialog opens.
        UcitajPostavke();

        RelativeLayout pozadina = findViewById(R.id.rlPoz);

        Bitmap b = null;
        FileInputStream fis;
        try {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("profile", Context.MODE_PRIVATE);

            File f=new File(directory, "pozadina.jpg");

            // With no saved image, b stays null and the layout's own background is kept.
            if (f.exists()) {

                fis = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis);
                fis.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (b != null) {

            Drawable d = new BitmapDrawable(getResources(), b);
            // Alpha is out of 255, so 75 gives an image about 29% opaque behind the controls.
            d.setAlpha(75);
            pozadina.setBackground(d);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        SeekBar sbGlasnoca = findViewById(R.id.sbGlasnoca);
        AudioManager mAudioManager = ((AudioManager) getSystemService(AUDIO_SERVICE));

        assert mAudioManager != null;
        // The max is set before the progress because SeekBar clamps progress to its current max;
        // with a stream max of 7 and volume 5 the slider then shows 5 of 7.
        sbGlasnoca.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        sbGlasnoca.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    /**
     * Saves both lengths from what the text views show. The snooze text is stored whole, while the
     * fade text must start with an integer and a space.
     */
    private void SpremiPostavke(){

        postavke = getSharedPreferences("com.solvotor.SpotOnAlarm", 0);

        TextView tvTrenutniSnuz = findViewById(R.id.tvDuzinaSn);
        TextView tvTrenutniFade = findViewById(R.id.tvDuzinaFade);

        postavke.edit().putString("SnoozeDuzina", tvTrenutniSnuz.getText().toString()).apply();

        String[] Fade = tvTrenutniFade.getText().toString().split(" ");
        // The first space-separated token is taken as seconds and stored as milliseconds, so a
        // text starting "15 " stores 15000; a text with no leading integer makes parseInt throw
        // NumberFormatException.
        int fadeInLen = Integer.parseInt(Fade[0]);
        postavke.edit().putInt("FadeDuzina", fadeInLen * 1000).apply();

    }

    private void UcitajPostavke(){

        postavke = getSharedPreferences("com.solvotor.SpotOnAlarm", 0);

        TextView tvTrenutniSnuz = findViewById(R.id.tvDuzinaSn);
        TextView tvTrenutniFade = findViewById(R.id.tvDuzinaFade);

        tvTrenutniSnuz.setText(postavke.getString("SnoozeDuzina", "10 minutes"));
        // The stored milliseconds are divided back to whole seconds for the format string; the
        // default 30000 shows as 30.
        tvTrenutniFade.setText(getString(R.string.fade_in_seconds, postavke.getInt("FadeDuzina", 30000)/1000));

    }

    /**
     * Called from the layout with the tapped view; opens a 1 to 30 minute picker that starts at
     * the snooze length now shown.
     */
    public void pitajDuzinuSnooza(View view){

        final TextView tvTrenutniSnuz = findViewById(R.id.tvDuzinaSn);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Snooze length");

        final NumberPicker input = new NumberPicker(this);
        input.setMinValue(1);
        input.setMaxValue(30);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value is changed only by scrolling.
        input.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        String[] snuz = tvTrenutniSnuz.getText().toString().split(" ");
        // Relies on the snooze text starting with a number, as both the "10 minutes" default and
        // the text written on Ok do.
        int snuzMinuta = Integer.parseInt(snuz[0]);

        input.setValue(snuzMinuta);

        alert.setView(input);

        alert.setPositiveButton ("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                String mins = getString(R.string.minute);

                // Only a value of 1 takes the singular string, so 1 gives the minute form and 2 to
                // 30 the minutes form.
                if (input.getValue() > 1) {
                    mins = getString(R.string.minutes);
                }

                String trenutniSnuz = String.valueOf(input.getValue()) + mins;
                tvTrenutniSnuz.setText(trenutniSnuz);
                // Saving after setText matters because SpremiPostavke reads the new value from the
                // text view.
                SpremiPostavke();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    /**
     * Offers ten fixed fade-in choices whose labels come from the fade_in_duration array.
     */
    public void pitajDuzinuFade(View view){

        final TextView tvTrenutniFade = findViewById(R.id.tvDuzinaFade);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Fade in duration");

        final NumberPicker input = new NumberPicker(this);
        input.setMinValue(0);
        input.setMaxValue(9);
        // Indices 0 to 9 map one-to-one onto the displayed labels, so the array supplies the text
        // for each position.
        input.setDisplayedValues (getResources().getStringArray(R.array.fade_in_duration));
        input.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        alert.setView(input);

        alert.setPositiveButton ("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The chosen label goes into the text view as is, so each label must begin with
                // its seconds and a space for SpremiPostavke to parse it.
                String trenutniFade = input.getDisplayedValues()[input.getValue()];
                tvTrenutniFade.setText(trenutniFade);
                SpremiPostavke();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // Every menu item, including the up arrow enabled in onCreate, closes the screen.
        finish();

        return true;
    }
}
