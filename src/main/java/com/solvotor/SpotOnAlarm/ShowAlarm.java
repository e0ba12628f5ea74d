package com.solvotor.SpotOnAlarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The ringing screen. Alarm.onReceive starts it with the int extra "instanca". It plays the
 * alarm's "-uri" through the Web API and waits for Snooze or Dismiss, which arrive by its buttons,
 * by the "SNOOZE"/"DISMISS" broadcast or by "ShAlPoruka" (both written by AutoStart for the
 * ringing notification's actions).
 */
public class ShowAlarm extends AppCompatActivity {

    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private final Handler handler = new Handler();
    private SharedPreferences postavke;
    private String token;
    private int instanca;
    private Vibrator vibrator;
    /**
     * Set by the first choice, so a button, the broadcast and ShAlPoruka together act only once.
     */
    private boolean izabrano;

    private final BroadcastReceiver primalac = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Izaberi(intent.getAction());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_alarm);

        postavke = getSharedPreferences("com.solvotor.SpotOnAlarm", Context.MODE_PRIVATE);
        token = postavke.getString("token", "");
        instanca = getIntent().getIntExtra("instanca", 0);

        File f = new File(getDir("profile", Context.MODE_PRIVATE), instanca + "-maliKaver.jpg");
        if (f.exists()) {
            ((ImageView) findViewById(R.id.ivCover)).setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
        }
        ((TextView) findViewById(R.id.txtVrijeme)).setText(postavke.getString(instanca + "-vrijemeAlarma", ""));
        ((TextView) findViewById(R.id.tvSvira)).setText(StaSvira());
        if (!postavke.getBoolean(instanca + "-snooze", false)) {
            findViewById(R.id.btnSnooze).setVisibility(View.GONE);
        }

        IntentFilter filter = new IntentFilter("SNOOZE");
        filter.addAction("DISMISS");
        registerReceiver(primalac, filter);

        Zvoni();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // AutoStart's start reaches this running screen here, with the choice in ShAlPoruka.
        String poruka = postavke.getString("ShAlPoruka", "");
        if (!poruka.equals("")) {
            Izaberi(poruka);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(primalac);
        super.onDestroy();
    }

    public void Snooze(View view) {
        Izaberi("SNOOZE");
    }

    public void Dismiss(View view) {
        Izaberi("DISMISS");
    }

    /**
     * Plays the alarm's music (a track as "uris", a playlist or album as "context_uri"), sets
     * shuffle and the volume, vibrates and shows the ringing notification.
     */
    private void Zvoni() {
        String uri = postavke.getString(instanca + "-uri", "");
        JsonObject tijelo = new JsonObject();
        if (uri.contains("track")) {
            JsonArray uris = new JsonArray();
            uris.add(uri);
            tijelo.add("uris", uris);
        } else {
            tijelo.addProperty("context_uri", uri);
        }
        PosaljiPut("play", tijelo.toString());

        if (postavke.getBoolean(instanca + "-shuffle", false)) {
            PosaljiPut("shuffle?state=true", "");
        }

        // The alarm stream's level as a percent of its maximum.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        assert audioManager != null;
        final int jacina = audioManager.getStreamVolume(AudioManager.STREAM_ALARM) * 100
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        if (postavke.getBoolean(instanca + "-fadein", false)) {
            // Five steps up from 0, the last one FadeDuzina ms after the start.
            int koraka = 5;
            int trajanje = postavke.getInt("FadeDuzina", 30000);
            for (int k = 0; k <= koraka; k++) {
                final int procenat = jacina * k / koraka;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PosaljiPut("volume?volume_percent=" + procenat, "");
                    }
                }, (long) trajanje * k / koraka);
            }
        } else {
            PosaljiPut("volume?volume_percent=" + jacina, "");
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (postavke.getBoolean(instanca + "-chekboksVibriraj", false)) {
            // Vibrates one second on, one second off, repeating from index 0 until cancelled.
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        }

        new Alarm().PrikaziSviraNotifikaciju(this, instanca);
    }

    /**
     * Acts on "SNOOZE" or "DISMISS" once: pauses playback, stops the vibration, snoozes or
     * dismisses the alarm and finishes.
     */
    private void Izaberi(String poruka) {
        if (izabrano) {
            return;
        }
        izabrano = true;
        postavke.edit().putString("ShAlPoruka", "").apply();
        handler.removeCallbacksAndMessages(null);
        PosaljiPut("pause", "");
        vibrator.cancel();

        Alarm alarm = new Alarm();
        if (poruka.equals("SNOOZE")) {
            alarm.SnuzAlarm(this, instanca);
            alarm.UkloniNotifikacije(this, instanca);
        } else {
            alarm.cancelSnuz(this, instanca);
            alarm.cancelAlarm(this, instanca);

            // Row "instanca;time;days;enabled;maliKaver.jpg". An empty days field is a one-off
            // alarm, which is switched off; any other is scheduled for its next day.
            Set<String> alarmi = new TreeSet<>(postavke.getStringSet("SpisakAlarma", new TreeSet<String>()));
            for (String red : alarmi) {
                String[] cijeliRed = red.split(";");
                if (Integer.parseInt(cijeliRed[0]) == instanca) {
                    if (cijeliRed[2].isEmpty()) {
                        alarmi.remove(red);
                        alarmi.add(cijeliRed[0] + ";" + cijeliRed[1] + ";;false;" + cijeliRed[4]);
                        postavke.edit().putStringSet("SpisakAlarma", alarmi).apply();
                    } else {
                        MainActivity.UpaliAlarm(cijeliRed[1].split(":"), DateFormat.is24HourFormat(this), this, StaSvira(), instanca);
                    }
                    break;
                }
            }
        }
        finish();
    }

    /**
     * The song name for a track URI, the playlist name for a playlist or album URI, else "nista",
     * as AutoStart decides it.
     */
    private String StaSvira() {
        String uri = postavke.getString(instanca + "-uri", "");
        if (uri.contains("track")) {
            return postavke.getString(instanca + "-pjesma", "");
        } else if (uri.contains("playlist") | uri.contains("album")) {
            return postavke.getString(instanca + "-plejlista", "");
        }
        return "nista";
    }

    /**
     * PUT https://api.spotify.com/v1/me/player/ + put with the JSON body; the answer is not read.
     */
    private void PosaljiPut(String put, String json) {
        Request request = new Request.Builder()
                .url("https://api.spotify.com/v1/me/player/" + put)
                .addHeader("Authorization", "Bearer " + token)
                .put(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json))
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
