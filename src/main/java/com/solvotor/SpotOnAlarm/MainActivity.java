/*
 * Hosts the app's two pages, Sleep and Wake, in a ViewPager driven by a tab bar, and starts a
 * Spotify sign-in each time it is created. The sign-in result comes back to onActivityResult. That
 * method stores the access token in shared preferences and asks the Web API for the profile on an
 * OkHttp worker thread. It then stores the profile id and, back on the main thread, swaps in a
 * fresh MyPagerAdapter so the pages are rebuilt. Each resume reloads a saved background image. The
 * options menu opens settings, a feedback mail, an FAQ dialog or the store page, and the static
 * UpaliAlarm turns split time text into an hour and minute for an Alarm.
 */
package com.solvotor.SpotOnAlarm;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,
        SleepFragment.OnFragmentInteractionListener,
        WakeFragment.OnFragmentInteractionListener {

    /**
     * Assigned in onCreate; onTabSelected and the adapter swap after sign-in both reach the pager
     * through this field.
     */
    private ViewPager vpGlavni;

    /**
     * Tags the sign-in launched in onCreate; onActivityResult ignores any result carrying another
     * request code.
     */
    private static final int REQUEST_CODE = 1337;
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String REDIRECT_URI = "YOUR_REDIRECT_URI";
    /**
     * One client serves every profile request, so its connection pool and dispatcher threads are
     * shared rather than rebuilt per call.
     */
    private final OkHttpClient mOkHttpClient = new OkHttpClient();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

//      Inicijalizacija gornje toolbar-e
        Toolbar myTB = findViewById(R.id.myToolbar);
        // The toolbar becomes the action bar, so the menu from onCreateOptionsMenu is shown in it.
        setSupportActionBar(myTB);

//      Inicijalizacija Tabovi
        TabLayout tlGlavni = findViewById(R.id.tlGlavni);
        // Tab clicks move the pager through onTabSelected; together with the page listener below,
        // tabs and pages stay in step both ways.
        tlGlavni.addOnTabSelectedListener(this); // this = trenutna aktivnost
        vpGlavni = findViewById(R.id.vpGlavni);

//      Inicijalizacija Fragmenti Sleep i Wake
        final MyPagerAdapter adapter = new MyPagerAdapter(getSupportFragmentManager(), tlGlavni.getTabCount());
        // The adapter's page count comes from the layout's tab count, and this listener moves the
        // selected tab when the user swipes between pages.
        vpGlavni.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tlGlavni));
        vpGlavni.setAdapter(adapter);

//      Prijava: token za Web API
        AuthorizationRequest request = new AuthorizationRequest.Builder(CLIENT_ID, AuthorizationResponse.Type.TOKEN, REDIRECT_URI)
                .setScopes(new String[]{"playlist-read-private", "playlist-read-collaborative", "user-library-read",
                        "user-read-playback-state", "user-modify-playback-state", "user-read-recently-played"})
                .build();
        // The sign-in screen reports back to onActivityResult with REQUEST_CODE; since this runs
        // in every onCreate, a recreated activity asks again.
        AuthorizationClient.openLoginActivity(this, REQUEST_CODE, request);
    }

    /**
     * Stores the access token as "token", then the user id from GET /v1/me as "ID". An error or a
     * cancelled sign-in stores nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results of other launches are left alone.
        if (requestCode != REQUEST_CODE) {
            return;
        }
        AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, intent);
        // Any other response type returns here, so earlier "token" and "ID" values stay as they
        // were.
        if (response.getType() != AuthorizationResponse.Type.TOKEN) {
            return;
        }
        // Both keys go to the private preferences file named here; code reading them must open the
        // same name.
        final SharedPreferences postavke = getSharedPreferences("com.solvotor.SpotOnAlarm", Context.MODE_PRIVATE);
        // apply writes in the background; the token is saved before the profile request, so it
        // stays stored even when that request fails.
        postavke.edit().putString("token", response.getAccessToken()).apply();
        // The profile request sends the same token as a Bearer header.
        Request zahtjev = new Request.Builder()
                .url("https://api.spotify.com/v1/me")
                .addHeader("Authorization", "Bearer " + response.getAccessToken())
                .build();
        // enqueue returns at once; the callbacks below run on an OkHttp worker thread, not the
        // main thread.
        mOkHttpClient.newCall(zahtjev).enqueue(new Callback() {
            // A network failure ends here: no "ID" is stored and the pages are not rebuilt.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body closes it, also for an error answer.
                String tijelo = response.body().string();
                // A non-2xx status, such as 401 for a rejected token, returns without storing an
                // id.
                if (!response.isSuccessful()) {
                    return;
                }
                // The body is parsed as a generic JSON object and only its "id" string is kept.
                JsonObject korisnik = new Gson().fromJson(tijelo, JsonObject.class);
                postavke.edit().putString("ID", korisnik.get("id").getAsString()).apply();
                // Adapter changes touch views, so they are posted to the main thread; the new
                // adapter keeps the current page count.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The pages are built anew, so the Sleep page loads the signed-in user's
                        // playlists.
                        vpGlavni.setAdapter(new MyPagerAdapter(getSupportFragmentManager(), vpGlavni.getAdapter().getCount()));
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the activity, so a background image saved meanwhile shows up
        // without a restart.
        UcitajPostavke();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab's index is used directly as the page index, so tab order must match
        // MyPagerAdapter's positions.
        vpGlavni.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_glavni, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each item id is tested on its own, and after any branch the call still reaches the
        // superclass.
        if (id == R.id.ibSettings) {
            Intent intent = new Intent(this, Settings.class);
            startActivity(intent);
        }

        if (id == R.id.m_feedback) {
            Intent feedbackEmail = new Intent(Intent.ACTION_SEND);
            feedbackEmail.setType("text/email");
            feedbackEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@alarm-app.example"});
            feedbackEmail.putExtra(Intent.EXTRA_SUBJECT, "SpotOn for Spotify Feedback");
            // A chooser lets the user pick which app sends the message.
            startActivity(Intent.createChooser(feedbackEmail, "Send Feedback:"));
        }

        if (id == R.id.m_faq) {
            final Dialog faqDialog = new Dialog(this);
            // The title flag has to be requested before setContentView, or the window rejects it.
            faqDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            faqDialog.setContentView(R.layout.faq_dialog);
            TextView tvFaq = faqDialog.findViewById(R.id.tvFAQ);
            // getText keeps any styling in the string resource, which getString would strip.
            tvFaq.setText(getText(R.string.faq_text));
            faqDialog.show();
        }

        if (id == R.id.m_playstore) {
            try {
                // Tries the store app first; when no app handles market: links, the
                // ActivityNotFoundException falls back to the web page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "YOUR_APP_ID")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "YOUR_APP_ID")));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads pozadina.jpg from the app-private "profile" directory and, if it decodes, sets it as
     * the main layout's background at alpha 75 of 255, about 29% opaque. A missing file, an
     * undecodable one or an IOException leaves the current background unchanged.
     */
    private void UcitajPostavke() {
        RelativeLayout pozadina = findViewById(R.id.activity_main);

        Bitmap b = null;

        FileInputStream fis;
        try {

            // getDir creates the directory when it does not exist yet.
            File directory = new ContextWrapper(getApplicationContext())
                    .getDir("profile", Context.MODE_PRIVATE);
            File f = new File(directory, "pozadina.jpg");
            if (f.exists()) {
                fis = new FileInputStream(f);
                // decodeStream returns null for data it cannot decode, which the check below
                // treats like a missing file.
                b = BitmapFactory.decodeStream(fis);
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (b != null) {
            Drawable d = new BitmapDrawable(getResources(), b);
            d.setAlpha(75);
            pozadina.setBackground(d);
        }
    }

    /**
     * Expects the time already split at ':'. In 24-hour format the second part is the minute.
     * Otherwise it carries a suffix after a space, and only the text before it is parsed: "7:30
     * PM" gives ["7", "30 PM"], sat 7, minut 30. Non-numeric parts throw NumberFormatException,
     * and fewer than two parts throw ArrayIndexOutOfBoundsException.
     */
    public static void UpaliAlarm(String[] cijeloVrijeme, boolean is24HourFormat, Context context, String svira, int instanca) {
        int sat = Integer.parseInt(cijeloVrijeme[0]);
        int minut;
        if (is24HourFormat) {
            minut = Integer.parseInt(cijeloVrijeme[1]);
        } else {
            String[] samoMinut = cijeloVrijeme[1].split(" ");
            minut = Integer.parseInt(samoMinut[0]);
        }
        Alarm alarm = new Alarm();
        // The hour and minute, with svira and instanca unchanged, are handed to a new Alarm
        // through setAlarm.
        alarm.setAlarm(context, sat, minut, svira, instanca);
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so this activity and its
        // pages stay alive.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        // Clears the sleep timer's notification when the activity is destroyed.
        notificationManager.cancel(SleepFragment.ID_NOTIFIKACIJE);
        super.onDestroy();
    }
}
