package com.solvotor.SpotOnAlarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.NumberPicker;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The sleep timer page: the sleep category's playlists and the user's own, each in a horizontal
 * list. A tapped playlist plays on the device picked in a dialog, and the timer set on the page
 * pauses it when it runs out. The host context must implement OnFragmentInteractionListener.
 */
public class SleepFragment extends Fragment implements AdapterView.OnItemClickListener {

    /** The timer notification's id; MainActivity clears it when it is destroyed. */
    static final int ID_NOTIFIKACIJE = 65555;

    private static final OkHttpClient mOkHttpClient = new OkHttpClient();
    private RecSleepPlAdapter adapterSleep;
    private RecPlAdapter adapterPL;
    private NumberPicker npMinute;

    /**
     * Static so the static PrimiPoruku reaches the running timer, whichever instance of this page
     * started it. cont is the application context and token the one stored at the last sign-in.
     */
    private static Context cont;
    private static String token;
    private static final Handler tajmer = new Handler(Looper.getMainLooper());
    private static String imePlejliste;
    /** Minutes left on the timer; 0 while no timer runs. */
    private static int preostaloMinuta;

    /** Runs once a minute while the timer runs. At zero playback pauses and the notification goes. */
    private static final Runnable otkucaj = new Runnable() {
        @Override
        public void run() {
            preostaloMinuta--;
            if (preostaloMinuta == 0) {
                ZaustaviTajmer();
            } else {
                PrikaziNotifikaciju();
                tajmer.postDelayed(this, 60000);
            }
        }
    };

    public SleepFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sleep, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View mojView, Bundle savedInstanceState) {
        cont = mojView.getContext().getApplicationContext();
        SharedPreferences postavke = cont.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        token = postavke.getString("token", "");
        String idKorisnika = postavke.getString("ID", "");

        npMinute = mojView.findViewById(R.id.npMinute);
        npMinute.setMinValue(1);
        npMinute.setMaxValue(120);
        npMinute.setValue(30);

        final RecyclerView rvSleep = mojView.findViewById(R.id.rvSleepPL);
        rvSleep.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        final RecyclerView rvMoje = mojView.findViewById(R.id.rvMojePL);
        rvMoje.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        Posalji("https://api.spotify.com/v1/browse/categories/sleep/playlists", null, new Odgovor() {
            @Override
            void Stiglo(String rezultat) {
                GetSleepPL resp = new Gson().fromJson(rezultat, GetSleepPL.class);
                adapterSleep = new RecSleepPlAdapter(resp.getPlaylists().getItems(), akt, SleepFragment.this);
                rvSleep.setAdapter(adapterSleep);
            }
        });
        Posalji("https://api.spotify.com/v1/users/" + idKorisnika + "/playlists?limit=50", null, new Odgovor() {
            @Override
            void Stiglo(String rezultat) {
                MojaPlaylista resp = new Gson().fromJson(rezultat, MojaPlaylista.class);
                // Given MainActivity, the adapter uses the horizontal item layout.
                adapterPL = new RecPlAdapter(resp.getItems(), akt, SleepFragment.this);
                rvMoje.setAdapter(adapterPL);
            }
        });
    }

    /**
     * A tapped playlist: lists the user's devices in a dialog, and the picked one plays it. The id
     * tells the list: 77 from RecSleepPlAdapter, 55 from RecPlAdapter.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final String uri;
        final String ime;
        if (id == 77) {
            uri = adapterSleep.getPlUri(position);
            ime = adapterSleep.getPlIme(position);
        } else {
            uri = adapterPL.getPlUri(position);
            ime = adapterPL.getPlIme(position);
        }
        Posalji("https://api.spotify.com/v1/me/player/devices", null, new Odgovor() {
            @Override
            void Stiglo(String rezultat) {
                DevicesResp resp = new Gson().fromJson(rezultat, DevicesResp.class);
                final DevicesAdapter adapterUredjaja = new DevicesAdapter(akt, resp.getDevices());
                new AlertDialog.Builder(akt)
                        .setTitle("Play on")
                        .setAdapter(adapterUredjaja, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Pusti(uri, ime, adapterUredjaja.getID(which));
                            }
                        })
                        .show();
            }
        });
    }

    /** Plays the playlist on the device; once it plays, the timer starts with the page's minutes. */
    private void Pusti(String uri, final String ime, String idUredjaja) {
        JsonObject tijelo = new JsonObject();
        tijelo.addProperty("context_uri", uri);
        final int minuta = npMinute.getValue();
        Posalji("https://api.spotify.com/v1/me/player/play?device_id=" + idUredjaja,
                RequestBody.create(MediaType.parse("application/json"), tijelo.toString()), new Odgovor() {
                    @Override
                    void Stiglo(String rezultat) {
                        // A new timer replaces a running one.
                        tajmer.removeCallbacks(otkucaj);
                        imePlejliste = ime;
                        preostaloMinuta = minuta;
                        PrikaziNotifikaciju();
                        tajmer.postDelayed(otkucaj, 60000);
                    }
                });
    }

    /**
     * Messages from the timer notification's actions, relayed by AutoStart: "STOP_TIMER" stops
     * the timer and pauses playback, "ADD_TIME" gives the timer 10 more minutes. With no timer
     * running both are ignored.
     */
    static void PrimiPoruku(String poruka) {
        if (preostaloMinuta == 0) {
            return;
        }
        if (poruka.equals("STOP_TIMER")) {
            ZaustaviTajmer();
        } else if (poruka.equals("ADD_TIME")) {
            preostaloMinuta += 10;
            PrikaziNotifikaciju();
        }
    }

    private static void ZaustaviTajmer() {
        tajmer.removeCallbacks(otkucaj);
        preostaloMinuta = 0;
        NotificationManager notificationManager = (NotificationManager) cont.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(ID_NOTIFIKACIJE);
        Posalji("https://api.spotify.com/v1/me/player/pause", RequestBody.create(null, ""), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /** Posts or updates the ongoing notification: the playlist, the minutes left, Stop and Add. */
    private static void PrikaziNotifikaciju() {
        NotificationManager notificationManager = (NotificationManager) cont.getSystemService(Context.NOTIFICATION_SERVICE);

        final String tajmerChID = "soaytTajmer";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(tajmerChID, "Sleep timer", NotificationManager.IMPORTANCE_LOW));
        }

        Intent stopIntent = new Intent(cont, AutoStart.class).setAction("STOP_TIMER");
        Intent dodajIntent = new Intent(cont, AutoStart.class).setAction("ADD_TIME");

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(cont, tajmerChID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(imePlejliste)
                .setContentText(preostaloMinuta + cont.getString(preostaloMinuta > 1 ? R.string.minutes : R.string.minute) + " left")
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(R.drawable.ic_mute, "Stop",
                        PendingIntent.getBroadcast(cont, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(R.drawable.ic_snooze, "Add 10 min",
                        PendingIntent.getBroadcast(cont, 0, dodajIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        notificationManager.notify(ID_NOTIFIKACIJE, notifBuilder.build());
    }

    /** Sends a Web API request with the stored token: a GET, or a PUT when tijelo is given. */
    private static void Posalji(String url, RequestBody tijelo, Callback odgovor) {
        Request.Builder zahtjev = new Request.Builder()
                .url(url)
                .addHeader("Authorization", "Bearer " + token);
        if (tijelo != null) {
            zahtjev.put(tijelo);
        }
        mOkHttpClient.newCall(zahtjev.build()).enqueue(odgovor);
    }

    /**
     * Hands a successful answer's body to Stiglo on the UI thread. An error answer (a 401 before
     * sign-in, say) is dropped, as its body would not read as the expected model.
     */
    private abstract class Odgovor implements Callback {

        /** The host when the request was sent, so the answer lands even if the page has gone. */
        final Activity akt = getActivity();

        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Reading the body closes it, so the connection goes back to the pool either way.
            final String rezultat = response.body().string();
            if (!response.isSuccessful()) {
                return;
            }
            akt.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Stiglo(rezultat);
                }
            });
        }

        abstract void Stiglo(String rezultat);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks the interface fails at once.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    interface OnFragmentInteractionListener {
    }
}
