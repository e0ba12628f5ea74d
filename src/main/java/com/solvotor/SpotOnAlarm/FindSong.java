/*
 * Searches for tracks from text typed into the action bar search view and returns the chosen track
 * to the activity that started it. Submitting builds a URL-encoded query with a trailing wildcard
 * and sends it with OkHttp and the bearer token from shared preferences. A successful response is
 * parsed by Gson into SongResp on the UI thread and listed through CustAdapter. A click splits the
 * adapter's combined name into track and artist and starts ImageLoadTask for the cover. The task's
 * onPostExecute calls VratiSeNazad, which puts the static fields into the starting intent and
 * finishes with RESULT_OK.
 */
package com.solvotor.SpotOnAlarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FindSong extends AppCompatActivity {

    private ListView lv;
    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private Call mCall;
    private String token;
    private static String artist;
    private static String pjesma;
    private String urlKavera;
    private static Bitmap kaver;

    /**
     * Holds the running activity so the static VratiSeNazad can set its result and finish it.
     */
    private static Object cont;
    private static String pjevajOvu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_song);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        cont = this;
        SharedPreferences postavke = getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        token = postavke.getString("token", "");
        lv = findViewById(R.id.lvPjesme);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem miTrazi = menu.findItem(R.id.sv_trazi);
        SearchView svTrazi=(SearchView)miTrazi.getActionView();
        // The unlimited width lets the field span the action bar. Opening it expanded and focused
        // lets the user type at once.
        svTrazi.setMaxWidth(Integer.MAX_VALUE);
        svTrazi.setIconified(false);
        svTrazi.requestFocus();

        svTrazi.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
        @Override
        public boolean onQueryTextSubmit(String query) {
            try {
                // The query is encoded as UTF-8 and then "*" is added for prefix matching, so
                // "daft punk" becomes "daft+punk*". Albums, artists and tracks are requested, up
                // to 12 of each, but only the tracks are listed. UTF-8 is always supported, so the
                // catch does not run in practice.
                NadjiPjesme("https://api.spotify.com/v1/search?q=" + URLEncoder.encode(query, "UTF-8") + "*&type=album,artist,track&limit=12");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Returning false lets the SearchView also perform its default submit action.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing does not search; only submitting does.
            return false;
        }
        });
        return true;
    }

    private void NadjiPjesme(String urlZaTrazit){
        Request request = new Request.Builder()
                .url(urlZaTrazit)
                .addHeader("Authorization", "Bearer " + token)
                .build();
        cancelCall();
        mCall = mOkHttpClient.newCall(request);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a successful response is parsed (over HTTP/2 the status message is empty);
                // reading the body closes it, also for an error answer.
                String tijelo = response.body().string();
                if(response.isSuccessful()) {
                    setResponse(tijelo);
                }
            }
        });
    }

    private void setResponse(final String rezultat){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();
                SongResp resp = gson.fromJson(rezultat, SongResp.class);
                // Only the track part of the search response becomes the list.
                final CustAdapter adapter = new CustAdapter(FindSong.this, resp.getTracks().getItems() );
                lv = findViewById(R.id.lvPjesme);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
                        pjevajOvu = adapter.getURI(position);
                        urlKavera = adapter.getCoverUrl(position);
                        // Splits on the same separator that getName joins with, so "Song\nBand"
                        // gives pjesma "Song" and artist "Band".
                        String [] razdvajanje  = adapter.getName(position).split(System.lineSeparator());
                        pjesma = razdvajanje[0];
                        artist = razdvajanje[1];
                        try {
                            // get() blocks the UI thread for up to 2000 ms. VratiSeNazad runs
                            // later from onPostExecute, and a timeout is only logged.
                            new ImageLoadTask(urlKavera).execute().get(2000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException | TimeoutException | ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    /**
     * Writes the picked track's URI, name, artist and cover into the intent that started the
     * activity, then finishes with RESULT_OK.
     */
    private static void VratiSeNazad(){
        Activity act = (Activity) FindSong.getAppContext();
        Intent intent = act.getIntent();
        intent.putExtra("uriPjesme", pjevajOvu);
        intent.putExtra("imePjesme",pjesma);
        intent.putExtra("artist", artist);
        intent.putExtra("slika",kaver);
        act.setResult(RESULT_OK, intent);
        act.finish();
    }

    private static Context getAppContext() {
        return (Context) cont;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    private void cancelCall(){
        if (mCall != null) {
            mCall.cancel();
        }
    }

    private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;

        private ImageLoadTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Any failure while connecting or decoding is logged and returns null, which
            // onPostExecute treats as no cover.
            Bitmap work = null;
            try {
                URL myUrl = new URL(url);
                HttpsURLConnection connection = (HttpsURLConnection) myUrl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                work = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return work;
        }

        @Override
        protected void onPostExecute(Bitmap slika) {
            super.onPostExecute(slika);
            // A failed download leaves no cover, so an earlier pick's cover is not sent.
            kaver = null;
            if (slika != null) {
                // Scales to 300x300 with filtering.
                kaver = Bitmap.createScaledBitmap(slika, 300, 300,true);
            }
            VratiSeNazad();
        }
    }
}
