/*
 * Lets the user pick one of their playlists, saved albums or saved tracks and returns the pick to
 * the activity that started it. The "zaPrikazat" extra chooses the mode. It decides which endpoint
 * NadjiPlejliste requests with OkHttp, which Gson model setResponse parses on the UI thread, and
 * which recycler adapter is created. onItemClick copies the picked item's URI, name and cover URL
 * into static fields. It then either decodes a bundled no-cover image or downloads the cover in
 * ImageLoadTask. Both paths end in VratiSeNazad, which writes the fields into the starting intent
 * and finishes with RESULT_OK. The static fields and the static activity reference cont are what
 * let the static method and the static task reach this state.
 */
package com.solvotor.SpotOnAlarm;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FindPlaylists extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private RecyclerView lv;
    private RecPlAdapter adapterPL;
    private RecAlbumAdapter adapterAL;
    private RecSavedTrAdapter adapterSong;

    private final OkHttpClient mOkHttpClient = new OkHttpClient();
    private Call mCall;
    private String token;

    /**
     * Static so that the static VratiSeNazad and the nested static ImageLoadTask can read the
     * picked item.
     */
    private static String plUri;
    private static String imePlejliste;
    private static String izvodjac;
    private static String zaPrikazat;
    private String urlKaver;
    private static Bitmap kaver;
    /**
     * Set to the current activity in onCreate. getAppContext casts it back so VratiSeNazad can set
     * the result and finish.
     */
    private static Object cont;

    private AdapterView.OnItemClickListener onItemClickList;
    private String instanca;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_playlists);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The activity itself is passed to every adapter as the click listener, so all three modes
        // end in onItemClick.
        onItemClickList = this;
        cont = this;
        Intent intent = getIntent();
        if(intent.getExtras()!= null) {
            instanca = intent.getExtras().getString("instanca");
            zaPrikazat = intent.getExtras().getString("zaPrikazat");
        }
        setTitle(zaPrikazat);

        // Mode 0 is MODE_PRIVATE. A missing user ID or token reads as an empty string.
        SharedPreferences postavke = getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        String idKorisnika = postavke.getString("ID", "");
        token = postavke.getString("token", "");

        lv = findViewById(R.id.lvPlaylists);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        lv.setLayoutManager(layoutManager);
        // Each mode asks for at most 50 items. Any other value of zaPrikazat sends no request and
        // the list stays empty.
        switch (zaPrikazat){
            case "Playlists" :{ NadjiPlejliste("https://api.spotify.com/v1/users/"+idKorisnika+"/playlists?limit=50"); break;}
            case "Albums" :{NadjiPlejliste("https://api.spotify.com/v1/me/albums?limit=50"); break;}
            case "Songs" :{NadjiPlejliste("https://api.spotify.com/v1/me/tracks?limit=50"); break;}
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        RelativeLayout pozadina = findViewById(R.id.activity_find_playlists);
        Bitmap pozadinaSlika = null;
        try {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            // Looks in the app-private "profile" directory for "<instanca>-thumbnail.jpg". If the
            // file is missing or cannot be decoded, the layout keeps its default background.
            File directory = cw.getDir("profile", Context.MODE_PRIVATE);
            File f=new File(directory, instanca + "-thumbnail.jpg");
            if(f.exists()){
                FileInputStream fis = new FileInputStream(f);
                pozadinaSlika = BitmapFactory.decodeStream(fis);
                fis.close();
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }
        if(pozadinaSlika != null)
        {    Drawable dw = new BitmapDrawable(getResources(), pozadinaSlika);
            // Alpha 75 out of 255 fades the picture so the list stays readable on top of it.
            dw.setAlpha(75);
            pozadina.setBackground(dw);
        }
    }

    private void NadjiPlejliste(String urlZaTrazit){
        Request request = new Request.Builder()
                .url(urlZaTrazit)
                .addHeader("Authorization", "Bearer " + token)
                .build();
        // Cancels the previous in-flight request, so only the latest one can deliver a result.
        cancelCall();
        mCall = mOkHttpClient.newCall(request);
        // enqueue runs the call on OkHttp's worker threads, so both callbacks run off the UI
        // thread.
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it. setResponse then moves the parsing
                // to the UI thread.
                setResponse(response.body().string());
            }
        });
    }

    private void setResponse(final String rezultat){
        // The adapter has to be set on the RecyclerView from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Gson gson = new Gson();

                // Only the adapter field for the current mode gets a value here, and onItemClick
                // reads from that same field.
                switch (zaPrikazat){
                    case "Playlists" :{
                        MojaPlaylista respPL = gson.fromJson(rezultat, MojaPlaylista.class);
                        adapterPL = new RecPlAdapter(respPL.getItems(), FindPlaylists.this, onItemClickList);
                        lv.setAdapter(adapterPL);

                        break;}

                    case "Albums" :{
                        GetAlbums resp = gson.fromJson(rezultat, GetAlbums.class);
                        adapterAL = new RecAlbumAdapter(resp.getItems(), FindPlaylists.this, onItemClickList);
                        lv.setAdapter(adapterAL);
                        break;}

                    case "Songs" :{
                        GetSavedSongs respSong = gson.fromJson(rezultat, GetSavedSongs.class);
                        adapterSong = new RecSavedTrAdapter(respSong.getItems(), FindPlaylists.this, onItemClickList);
                        lv.setAdapter(adapterSong);
                        break;}
                }
            }
        });


    }

    @Override
    public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {

        // Maps the mode to an index: Albums 0, Playlists 1, Songs 2. For "Songs" the index is 2,
        // so the data comes from adapterSong and the artist is also read.
        int broj = -99;
        switch (zaPrikazat){
            case "Playlists" :{broj = 1; break;}
            case "Albums" :{broj = 0; break;}
            case "Songs" :{broj = 2; break;}
        }

        switch (broj){
            case 0 :{
                plUri = adapterAL.getPlUri(position);
                urlKaver = adapterAL.getPlCoverUrl(position);
                imePlejliste =  adapterAL.getPlIme(position);

                break;
            }

            case 1 :{
                plUri = adapterPL.getPlUri(position);
                urlKaver = adapterPL.getPlCoverUrl(position);
                imePlejliste =  adapterPL.getPlIme(position);
                break;
            }

            case 2 :{
                plUri = adapterSong.getPlUri(position);
                urlKaver = adapterSong.getPlCoverUrl(position);
                imePlejliste = adapterSong.getPlIme(position);
                izvodjac = adapterSong.getIzvodjac(position);
                break;
            }
        }

        // When the adapter gives "nemaCover" as the cover URL, a bundled image is used and the
        // result is returned at once, with no download.
        if(urlKaver.equals("nemaCover")){
          kaver = BitmapFactory.decodeResource(FindPlaylists.getAppContext().getResources(), R.drawable.no_cover);
          VratiSeNazad();
        }
        else{
            try {
                // get() blocks this thread for up to 2000 ms. onPostExecute is posted to the UI
                // thread, so VratiSeNazad runs after this method returns. A timeout is only logged
                // and the task keeps running.
                new FindPlaylists.ImageLoadTask(urlKaver).execute().get(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | TimeoutException | ExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses the intent that started the activity as the result, so the extras it came with go
     * back along with the new ones. Songs mode sends uriPjesme, imePjesme and artist, and the
     * other modes send uriPlejliste and imePlejliste. Every mode sends slika.
     */
    private static void VratiSeNazad(){
        Activity act = (Activity) FindPlaylists.getAppContext();
        Intent intent = act.getIntent();
        // kaver is null after a failed download.
        intent.putExtra("slika",kaver);
        if(zaPrikazat.equals("Songs")){
            intent.putExtra("artist", izvodjac);
            intent.putExtra("uriPjesme",plUri);
            intent.putExtra("imePjesme",imePlejliste);
        }
        else{
            intent.putExtra("uriPlejliste",plUri);
            intent.putExtra("imePlejliste", imePlejliste);
        }

        // The caller receives these extras with RESULT_OK in its activity result.
        act.setResult(RESULT_OK, intent);
        act.finish();
    }

    private static Context getAppContext() {
        return (Context) cont;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes without setting a result, so the caller
        // sees RESULT_CANCELED.
        finish();
        return true;
    }

    private void cancelCall(){
        if (mCall != null) {
            mCall.cancel();
        }
    }

    /**
     * Static, so it holds no reference to an activity instance and reaches the result state
     * through the static fields.
     */
    private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private final String url;

        private ImageLoadTask(String url) {
            this.url = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap work = null;
            try {
                URL myUrl = new URL(url);
                // Any exception, including a failed cast for a URL that is not HTTPS, is caught
                // below and leaves work null.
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
                // Scales to exactly 300x300 with filtering, without keeping the aspect ratio.
                kaver = Bitmap.createScaledBitmap(slika, 300, 300,true);
            }
            VratiSeNazad();
        }
    }
}
