/*
 * Home-screen widget provider that shows the earliest stored alarm and opens MainActivity when
 * tapped. Each update builds new RemoteViews from the NajRanijiAlarm preference, filling in the
 * time, a song or playlist line and a cover image from app-private storage, or else a no-alarm
 * placeholder. A tap comes back to this provider as a WidgetClick broadcast, and onReceive then
 * starts the activity. onEnabled and onDisabled keep the WidgetAktivan flag in step with whether
 * any widget exists.
 */
package layout;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import com.solvotor.SpotOnAlarm.MainActivity;
import com.solvotor.SpotOnAlarm.R;

import java.io.File;
import java.util.Objects;

public class SpotOnWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.spot_on_widget);
        String pjesma;
        SharedPreferences postavke = context.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);

        // Stored as "<instance>;<time>"
        String prviAlarm = postavke.getString("NajRanijiAlarm", "sasa");
        // "sasa" is the default returned for a missing key, so a missing entry and the literal "No
        // alarms" both fall through to the placeholder branch.
        if (!(prviAlarm.equals("No alarms") || prviAlarm.equals("sasa"))) {
            // For a stored value of "3;07:30", index 1 gives the time "07:30" and index 0 gives
            // the instance "3". That instance prefixes the keys read below, such as "3-uri" and
            // "3-pjesma".
            String vrijeme = postavke.getString("NajRanijiAlarm", "sasa").split(";")[1];
            String instanca = postavke.getString("NajRanijiAlarm", "sasa").split(";")[0];
            // A URI containing "track" shows the single song title; any other URI, or an empty
            // one, shows the playlist name with a second line reading Playlist.
            if (postavke.getString(instanca + "-uri", "").contains("track")) {
                pjesma = postavke.getString(instanca + "-pjesma", "");
            } else {
                pjesma = postavke.getString(instanca + "-plejlista", "") + System.lineSeparator() + "Playlist";
            }
            ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
            File directory = cw.getDir("profile", Context.MODE_PRIVATE);
            File mypath = new File(directory, instanca + "-maliKaver.jpg");
            views.setTextViewText(R.id.txtVrijeme, vrijeme);
            views.setTextViewText(R.id.txtDani, pjesma);
            // The cover is set only when the saved file exists; otherwise the image view keeps
            // whatever the new layout defines.
            if (mypath.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(mypath.getAbsolutePath());
                views.setImageViewBitmap(R.id.ivCover, myBitmap);
            }

        } else {
            views.setTextViewText(R.id.txtVrijeme, "No alarms");
            views.setTextViewText(R.id.txtDani, "");
            views.setImageViewResource(R.id.ivCover, R.mipmap.ic_launcher);
        }


        Intent intent = new Intent(context, SpotOnWidget.class);
        intent.setAction("WidgetClick");
        // Request code 0 with a fixed action means every widget instance shares this one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.rvLay, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first widget is created
        SharedPreferences postavke = context.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        postavke.edit().putBoolean("WidgetAktivan", true).apply();
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last widget is disabled
        SharedPreferences postavke = context.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
        postavke.edit().putBoolean("WidgetAktivan", false).apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first keeps the normal dispatch to onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
        if (Objects.equals(intent.getAction(), "WidgetClick")) {
            Intent i1 = new Intent(context, MainActivity.class);
            // The flag is needed because the receiver's context is not an activity.
            i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i1);
        }
    }
}
