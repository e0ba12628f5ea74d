package com.solvotor.SpotOnAlarm;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Edits one alarm: time, days, label, options and music. WakeFragment starts it with the String
 * extras "instanca" (the alarm id) and "izabraniRed" (its row in "SpisakAlarma" sorted by id).
 * Saving writes the "<id>-..." keys, the cover files and the row, and schedules the alarm when it
 * has music.
 */
public class AlarmSetUp extends AppCompatActivity {

    // "-dani" holds "1-Mon" .. "7-Sun"; the number prefix keeps a plain sort in weekday order.
    private static final String[] DANI = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    private static final int[] DUGMAD_DANA = {R.id.tbPon, R.id.tbUto, R.id.tbSri, R.id.tbCet,
            R.id.tbPet, R.id.tbSub, R.id.tbNed};
    // The option check boxes and the boolean keys they are saved under, in the same order.
    private static final int[] OPCIJE = {R.id.cbVibriraj, R.id.cbShuffle, R.id.cbFadeIn,
            R.id.cbNotifaj, R.id.cbSnooze};
    private static final String[] KLJUCEVI = {"-chekboksVibriraj", "-shuffle", "-fadein",
            "-chekboksNotifaj", "-snooze"};

    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private SharedPreferences postavke;
    private String instanca;
    private int izabraniRed;
    /**
     * The music to save. A track keeps "song - artist" in pjesma, a playlist or album its name in
     * plejlista; the uri tells which one plays. An empty uri means no music.
     */
    private String uri;
    private String pjesma;
    private String plejlista;
    private TimePicker tpVrijeme;
    private ImageView ivKaver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_set_up);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        postavke = getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        instanca = getIntent().getStringExtra("instanca");
        izabraniRed = Integer.parseInt(getIntent().getStringExtra("izabraniRed"));
        tpVrijeme = findViewById(R.id.tpVrijeme);
        ivKaver = findViewById(R.id.ivKaver);

        // The row's time is "08:00" or "08:00 AM"/"08:00 PM"; the picker takes 0-23 hours.
        String vrijeme = UcitajSpisak().get(izabraniRed).split(";")[1];
        int sat = Integer.parseInt(vrijeme.split(":")[0]);
        if (vrijeme.endsWith("M")) {
            // 12:xx AM is hour 0 and 12:xx PM hour 12.
            sat = sat % 12 + (vrijeme.endsWith("PM") ? 12 : 0);
        }
        tpVrijeme.setIs24HourView(DateFormat.is24HourFormat(this));
        tpVrijeme.setCurrentHour(sat);
        tpVrijeme.setCurrentMinute(Integer.parseInt(vrijeme.split(":")[1].substring(0, 2)));

        // Without stored days the alarm counts as Monday to Friday, as in Alarm.setAlarm.
        Set<String> dani = postavke.getStringSet(instanca + "-dani",
                new TreeSet<>(Arrays.asList("1-Mon", "2-Tue", "3-Wed", "4-Thu", "5-Fri")));
        for (int i = 0; i < 7; i++) {
            ((ToggleButton) findViewById(DUGMAD_DANA[i])).setChecked(dani.contains((i + 1) + "-" + DANI[i]));
        }
        ((EditText) findViewById(R.id.etImeAlarma)).setText(postavke.getString(instanca + "-ImeAlarma", ""));
        for (int i = 0; i < OPCIJE.length; i++) {
            ((CheckBox) findViewById(OPCIJE[i])).setChecked(postavke.getBoolean(instanca + KLJUCEVI[i], false));
        }

        // The earlier music stays unless the user picks new music.
        uri = postavke.getString(instanca + "-uri", "");
        pjesma = postavke.getString(instanca + "-pjesma", "");
        plejlista = postavke.getString(instanca + "-plejlista", "");
        PrikaziSvira();
        File kaver = new File(new ContextWrapper(getApplicationContext()).getDir("profile", Context.MODE_PRIVATE),
                instanca + "-maliKaver.jpg");
        if (kaver.exists()) {
            ivKaver.setImageBitmap(BitmapFactory.decodeFile(kaver.getAbsolutePath()));
        }

        ListView lvRecent = findViewById(R.id.lvRecent);
        lvRecent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                RecentAdapter adapter = (RecentAdapter) adapterView.getAdapter();
                uri = adapter.getURI(i);
                pjesma = adapter.getName(i) + " - " + adapter.getArtist(i);
                // Without a placeholder the old cover stays until the new one has loaded, so the
                // view always holds a bitmap to save.
                Picasso.with(AlarmSetUp.this).load(adapter.getCoverUrl(i)).resize(300, 300).noPlaceholder().into(ivKaver);
                PrikaziSvira();
            }
        });
        NadjiNedavne();
    }

    private void NadjiNedavne() {
        Request request = new Request.Builder()
                .url("https://api.spotify.com/v1/me/player/recently-played")
                .addHeader("Authorization", "Bearer " + postavke.getString("token", ""))
                .build();
        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // An error answer (e.g. an expired token) has no items, and RecentAdapter cannot
                // count a missing list, so the list then stays empty.
                if (response.isSuccessful()) {
                    setResponse(response.body().string());
                }
            }
        });
    }

    private void setResponse(final String rezultat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GetRecent resp = new Gson().fromJson(rezultat, GetRecent.class);
                ListView lvRecent = findViewById(R.id.lvRecent);
                lvRecent.setAdapter(new RecentAdapter(AlarmSetUp.this, resp.getItems()));
            }
        });
    }

    private void PrikaziSvira() {
        TextView tvSvira = findViewById(R.id.tvSvira);
        if (uri.equals("")) {
            tvSvira.setText("No music chosen");
        } else {
            tvSvira.setText(uri.contains("track") ? pjesma : plejlista);
        }
    }

    /** Opens FindPlaylists for the kind in the button's tag: Playlists, Albums or Songs. */
    public void NadjiMuziku(View view) {
        Intent intent = new Intent(this, FindPlaylists.class);
        intent.putExtra("instanca", instanca);
        intent.putExtra("zaPrikazat", view.getTag().toString());
        startActivityForResult(intent, 1);
    }

    public void NadjiPjesmu(View view) {
        startActivityForResult(new Intent(this, FindSong.class), 1);
    }

    /**
     * Songs come back as "uriPjesme", "imePjesme" and "artist", playlists and albums as
     * "uriPlejliste" and "imePlejliste"; each with the cover as "slika".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data.hasExtra("uriPjesme")) {
            uri = data.getStringExtra("uriPjesme");
            pjesma = data.getStringExtra("imePjesme") + " - " + data.getStringExtra("artist");
        } else {
            uri = data.getStringExtra("uriPlejliste");
            plejlista = data.getStringExtra("imePlejliste");
        }
        Bitmap slika = data.getParcelableExtra("slika");
        // A pick whose cover never loaded comes without one.
        if (slika != null) {
            ivKaver.setImageBitmap(slika);
        } else {
            ivKaver.setImageResource(R.drawable.no_cover);
        }
        PrikaziSvira();
    }

    /**
     * Saves everything, then schedules the alarm. Without music the row is saved switched off and
     * nothing is scheduled, as the row switch does.
     */
    public void Spremi(View view) {
        boolean is24HourFormat = DateFormat.is24HourFormat(this);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, tpVrijeme.getCurrentHour());
        cal.set(Calendar.MINUTE, tpVrijeme.getCurrentMinute());
        // "08:00", or "08:00 AM" with the English marker that Alarm.setAlarm parses.
        String vrijeme = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "hh:mm a", Locale.ENGLISH).format(cal.getTime());

        Set<String> dani = new TreeSet<>();
        ArrayList<String> imenaDana = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (((ToggleButton) findViewById(DUGMAD_DANA[i])).isChecked()) {
                dani.add((i + 1) + "-" + DANI[i]);
                imenaDana.add(DANI[i]);
            }
        }
        boolean upaljen = !uri.equals("");

        SharedPreferences.Editor editor = postavke.edit()
                .putString(instanca + "-vrijemeAlarma", vrijeme)
                .putStringSet(instanca + "-dani", dani)
                .putString(instanca + "-ImeAlarma", ((EditText) findViewById(R.id.etImeAlarma)).getText().toString())
                .putString(instanca + "-uri", uri)
                .putString(instanca + "-pjesma", pjesma)
                .putString(instanca + "-plejlista", plejlista);
        for (int i = 0; i < OPCIJE.length; i++) {
            editor.putBoolean(instanca + KLJUCEVI[i], ((CheckBox) findViewById(OPCIJE[i])).isChecked());
        }
        ArrayList<String> arej = UcitajSpisak();
        arej.set(izabraniRed, instanca + ";" + vrijeme + ";" + TextUtils.join(", ", imenaDana) + ";" + upaljen + ";maliKaver.jpg");
        // A new set instance is written so the change is saved. Alarm.setAlarm reads the keys
        // above, and apply() makes them readable at once.
        editor.putStringSet("SpisakAlarma", new TreeSet<>(arej)).apply();

        if (upaljen) {
            // The rows, the notification, the widget and FindPlaylists read the cover by id;
            // MainActivity and Settings use the last saved one as their background.
            Bitmap kaver = ((BitmapDrawable) ivKaver.getDrawable()).getBitmap();
            File directory = new ContextWrapper(getApplicationContext()).getDir("profile", Context.MODE_PRIVATE);
            for (String ime : new String[]{instanca + "-maliKaver.jpg", instanca + "-thumbnail.jpg", "pozadina.jpg"}) {
                try {
                    FileOutputStream fos = new FileOutputStream(new File(directory, ime));
                    kaver.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            MainActivity.UpaliAlarm(vrijeme.split(":"), is24HourFormat, this,
                    uri.contains("track") ? pjesma : plejlista, Integer.parseInt(instanca));
        }
        finish();
    }

    /** The alarm rows sorted by id, with the same default row as WakeFragment. */
    private ArrayList<String> UcitajSpisak() {
        Set<String> kofol = new TreeSet<>();
        kofol.add("0;" + (DateFormat.is24HourFormat(this) ? "08:00" : "08:00 AM") + ";Mon, Tue, Wed, Thu, Fri;false;maliKaver.jpg");
        ArrayList<String> arej = new ArrayList<>(postavke.getStringSet("SpisakAlarma", kofol));
        Collections.sort(arej, new NumericalStringComparator());
        return arej;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up only closes this screen; nothing is saved.
        finish();
        return true;
    }

    // Orders alarm entries by their numeric id prefix, then lexically
    private class NumericalStringComparator implements Comparator<String> {

        @Override
        public int compare(String a, String b) {
            int cmp = Integer.compare(Integer.parseInt(a.split(";")[0]), Integer.parseInt(b.split(";")[0]));
            if (cmp == 0) {
                cmp = a.compareTo(b);
            }
            return cmp;
        }
    }
}
