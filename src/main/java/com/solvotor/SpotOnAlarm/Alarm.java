/*
 * Schedules, snoozes and cancels alarms through AlarmManager, and rings them as a
 * BroadcastReceiver. setAlarm works out the next trigger time from the chosen hour and minute and
 * the stored weekdays. It registers a broadcast back to this class, using the instance number as
 * request code, and records the result through AktivniAlarmi. When that broadcast arrives,
 * onReceive takes a screen wake lock and a Wi-Fi lock and starts ShowAlarm for the instance.
 * Snoozes use request code instance+555, so they live alongside the main alarm. The locks are
 * static, so cancelAlarm can release them on whatever Alarm object calls it. Notifications use the
 * instance number as id for the "upcoming" notice and the fixed id 15555 for the ringing one.
 */
package com.solvotor.SpotOnAlarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Alarm extends BroadcastReceiver {

    /**
     * Fetched again in each method that uses it, so no method depends on another having set it.
     */
    private AlarmManager am;

    /**
     * Static, so a lock taken when an alarm fires can be released later by a different Alarm
     * object in cancelAlarm.
     */
    private static PowerManager.WakeLock sCpuWakeLock;
    private static WifiManager.WifiLock wifiLock;

    private SharedPreferences postavke;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Taken before the activity starts, so the screen is woken and kept on while ShowAlarm
        // comes up.
        acquireCpuWakeLock(context);

        postavke = context.getSharedPreferences("com.solvotor.SpotOnAlarm", Context.MODE_PRIVATE); // 0 - for private mode

        // Clears the message that AutoStart writes for ShowAlarm when a notification button is
        // pressed, so a new ring starts with no leftover snooze or dismiss command.
        postavke.edit().putString("ShAlPoruka", "").apply();


        Intent i = new Intent(context, ShowAlarm.class);
        // NEW_TASK is required to start an activity from a receiver's context. NO_USER_ACTION
        // marks the launch as not caused by the user.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        if (intent.getExtras() != null) {
            // The request code put in by setAlarm or SnuzAlarm is passed on as "instanca". Both
            // paths carry the plain instance number, not the +555 code.
            i.putExtra("instanca", intent.getExtras().getInt("requestCode"));
        }
        context.startActivity(i);
    }

    /**
     * sat and minut come from the caller; when the device is not in 24-hour mode they are on the
     * 12-hour clock. svira is only shown in the notification text.
     */
    public void setAlarm(Context context, int sat, int minut, String svira, int instanca) {

        UkloniNotifikacije(context, instanca);

        postavke = context.getSharedPreferences("com.solvotor.SpotOnAlarm", Context.MODE_PRIVATE); // 0 - for private mode

        // Default days are Monday to Friday when the instance has no saved "-dani" set. The digit
        // prefix in "1-Mon" etc. makes the case-insensitive sort put the days in week order.
        Set<String> kofol = new HashSet<>();

        kofol.add("1-Mon");
        kofol.add("2-Tue");
        kofol.add("3-Wed");
        kofol.add("4-Thu");
        kofol.add("5-Fri");
        Set<String> outSet = postavke.getStringSet(instanca + "-dani", kofol);
        ArrayList<String> arej = new ArrayList<>();

        arej.addAll(outSet);

        Collections.sort(arej, String.CASE_INSENSITIVE_ORDER);

        Date dat = new Date();
        Calendar cal_alarm = Calendar.getInstance();
        Calendar cal_now = Calendar.getInstance();

        if (!DateFormat.is24HourFormat(context)) {

            // The AM/PM marker is taken from the saved time text, not from the arguments, and the
            // default is "08:00 AM".
            String[] AMiliPM = (postavke.getString(instanca + "-vrijemeAlarma", "08:00 AM")).split(" ");

            String ampm = "";

            // Markers written as two tokens, such as "p. m.", are rejoined from tokens 1 and 2. A
            // one-token marker like "PM" is used as is.
            if (AMiliPM[1].equals("a.") || AMiliPM[1].equals("p.")) {
                ampm = AMiliPM[1] + " " + AMiliPM[2];
            } else {
                ampm = AMiliPM[1];
            }

            // Parsing the 12-hour text and formatting it as HH:mm converts it to the 24-hour
            // clock. For example, sat 7, minut 5 and "PM" give "7:5 PM", which becomes "19:05", so
            // hour 19 and minute 5.
            SimpleDateFormat displayFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

            SimpleDateFormat parseFormat;

            // An English marker ("AM" or "PM", as AlarmSetUp saves it) is parsed in English; any
            // other marker is parsed in the default locale.
            if (ampm.contains("AM") || ampm.contains("PM")) {
                parseFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            } else {
                parseFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            }

            Date date = null;
            try {
                date = parseFormat.parse(sat + ":" + minut + " " + ampm);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            String[] cijeloVrijeme = displayFormat.format(date).split(":");

            cal_now.setTime(dat); //Trenutno vrijeme
            // Starts from today's date and replaces only the hour, minute and second. Milliseconds
            // keep their current value.
            cal_alarm.setTime(dat);
            cal_alarm.set(Calendar.HOUR_OF_DAY, Integer.parseInt(cijeloVrijeme[0]));
            cal_alarm.set(Calendar.MINUTE, Integer.parseInt(cijeloVrijeme[1]));
            cal_alarm.set(Calendar.SECOND, 0);


        } else {

            cal_now.setTime(dat); //Trenutno vrijeme
            cal_alarm.setTime(dat);
            cal_alarm.set(Calendar.HOUR_OF_DAY, sat);
            cal_alarm.set(Calendar.MINUTE, minut);
            cal_alarm.set(Calendar.SECOND, 0);

        }

        // Example: at 09:00 an alarm for 08:00 is earlier than now, so it moves to 08:00 the next
        // day.
        if (cal_alarm.before(cal_now)) { //Ako je vrijeme alarma u proslosti u odnosu na sada
            //To znaci da zelim alarm od sutra
            cal_alarm.add(Calendar.DATE, 1);
        }

        // Strips the number prefix, so "1-Mon" becomes "Mon". The list's toString() then gives
        // "[Mon, Tue]", and the brackets are removed for the contains check below.
        ArrayList<String> arejCist = new ArrayList<>();

        for (int i = 0; i < arej.size(); i++) {
            arejCist.add(arej.get(i).split("-")[1]);
        }

        String prvoCiscenje = arejCist.toString().replace("[", "");

        // With no days selected this step is skipped, and the alarm is simply the next occurrence
        // of the time.
        if (arej.size() !=0) {
            // Steps forward at most seven days until the candidate's English three-letter weekday
            // appears in the chosen list. For example, with Mon–Fri chosen and a candidate on
            // Saturday, it moves through Sunday to Monday and stops.
            for (int i = 0; i < 7; i++) {
                if (!prvoCiscenje.replace("]", "").contains((cal_alarm.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH)).substring(0, 3))) {
                    cal_alarm.add(Calendar.DATE, 1);
                } else {
                    if (cal_alarm.before(cal_now)) { //Ako je vrijeme alarma u proslosti u odnosu na sada
                        //To znaci da zelim alarm od sutra
                        cal_alarm.add(Calendar.DATE, 7);
                    }
                    break;
                }
            }
        }

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);

        // Because the request code is the instance number, each instance has its own
        // PendingIntent. Scheduling an instance again replaces its earlier alarm, and
        // FLAG_UPDATE_CURRENT refreshes the extra.
        i.putExtra("requestCode", instanca);

        PendingIntent pi = PendingIntent.getBroadcast(context, instanca, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent i2 = new Intent(context, MainActivity.class);
        // Shown to the system as the screen to open for this alarm clock; it opens MainActivity.
        PendingIntent showInt = PendingIntent.getActivity(context, 0, i2, 0);

        // From Lollipop on, setAlarmClock registers a user-visible alarm clock. Older versions
        // fall back to an exact RTC_WAKEUP alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo ai = new AlarmManager.AlarmClockInfo(cal_alarm.getTimeInMillis(), showInt);
            am.setAlarmClock(ai, pi);
        } else {
            assert am != null;
            am.setExact(AlarmManager.RTC_WAKEUP, cal_alarm.getTimeInMillis(), pi);
        }

        // Only these two activities get the toast. Calls from a receiver, such as AutoStart after
        // boot, stay silent.
        if (context.getClass().equals(MainActivity.class) || context.getClass().equals(AlarmSetUp.class)) {

            //Toast koji javlja da je zakazan alarm. Prikazuje se samo kada je korisnik u aktivnostima AlarmSetUp ili MainActivity
            long minute = (cal_alarm.getTimeInMillis() - cal_now.getTimeInMillis()) / 1000 / 60;
            long sati = minute / 60;
            long dani = sati / 24;
            String dana = " day, ";
            String sata = " hour, and ";
            String minuta = " minute from now.";
            if (dani > 1 || dani == 0) {
                dana = " days, ";
            }
            if (sati % 24 > 1 || sati % 24 == 0) {
                sata = " hours, and ";
            }
            if (minute % 60 > 1 || minute % 60 == 0) {
                minuta = " minutes from now.";
            }
            Toast.makeText(context, "Alarm set for " + dani + dana + sati % 24 + sata + minute % 60 + minuta, Toast.LENGTH_LONG).show();
        }

        // The per-instance checkbox decides whether an "upcoming alarm" notification is shown. Its
        // text is the weekday, month and day tokens of Date.toString(), followed by the time in
        // the default locale format.
        if (postavke.getBoolean(instanca + "-chekboksNotifaj", false)) {
            String[] vrijeme = cal_alarm.getTime().toString().split(" ");
            PrikaziNastimanuNotifikaciju(context, vrijeme[0] + " " + vrijeme[1] + " " + vrijeme[2] + " " + java.text.DateFormat.getTimeInstance().format(cal_alarm.getTime()), svira, instanca);
        }

        AktivniAlarmi aktivniAlarmi = new AktivniAlarmi();

        // Stores the trigger time both as milliseconds and as Date.toString() text, in the two
        // forms SnimiAlarm expects.
        aktivniAlarmi.SnimiAlarm(String.valueOf(instanca), String.valueOf(cal_alarm.getTime().getTime()), cal_alarm.getTime().toString(), postavke, context);

    }

    /**
     * Releases the static locks, cancels the instance's main alarm, removes its notifications and
     * drops it from the active list. A pending snooze has its own request code and is cancelled
     * separately by cancelSnuz.
     */
    public void cancelAlarm(Context context, int instanca) {

        releaseCpuLock();

        Intent intent = new Intent(context, Alarm.class);
        // PendingIntent matching ignores extras, so this intent without "requestCode" still
        // matches the one setAlarm registered under the same request code.
        PendingIntent sender = PendingIntent.getBroadcast(context, instanca, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        assert am != null;
        am.cancel(sender);

        UkloniNotifikacije(context, instanca);

        postavke = context.getSharedPreferences("com.solvotor.SpotOnAlarm", Context.MODE_PRIVATE); // 0 - for private mode

        AktivniAlarmi aktivniAlarmi = new AktivniAlarmi();

        aktivniAlarmi.IzbrisiAlarm(String.valueOf(instanca), postavke, context);

    }

    /**
     * Posts the "upcoming alarm" notification with the instance number as id, so each instance has
     * at most one and UkloniNotifikacije can remove it by the same id.
     */
    private void PrikaziNastimanuNotifikaciju(Context context, String vrijeme, String svira, int instanca) {

        //HVATANJE SLIKE

        Bitmap b = null;

        try {

            File directory;

            // Reads "<instance>-maliKaver.jpg" from the app's private "profile" directory. If the
            // file is missing or cannot be read, b stays null and the notification has no large
            // icon.
            directory = new ContextWrapper(context.getApplicationContext()).getDir("profile", Context.MODE_PRIVATE);

            File f = new File(directory, instanca + "-maliKaver.jpg");

            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis);
                fis.close();
            }

        } catch (IOException fe) {
            fe.printStackTrace();
        }

        //HVATANJE SLIKE SA KRAJEM

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String setUpchID = "soaytSetUp";

        // Channels exist only from Oreo on. Creating one with an id that already exists does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(setUpchID, "Alarm set up notifications", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Alarm set up notifications");
            assert notificationManager != null;
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBilder =
                new NotificationCompat.Builder(context, setUpchID)
                        .setSmallIcon(R.drawable.ic_stat_name)
                        .setLargeIcon(b)
                        .setContentTitle("Upcoming alarm")
                        .setShowWhen(false)
                        .setAutoCancel(false)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setLocalOnly(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Time: " + vrijeme + System.lineSeparator() + "Alarm ringtone: " + svira))
                        .setContentText("Time: " + vrijeme);


        assert notificationManager != null;
        notificationManager.notify(instanca, mBilder.build());
    }


    /**
     * Posts the ongoing ringing notification under the fixed id 15555, so only one can be shown at
     * a time across all instances. context must be an Activity, because its launching intent is
     * reused for the full-screen action.
     */
    public synchronized void PrikaziSviraNotifikaciju(Context context, int inst) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String sviraChID = "soaytSvira";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(sviraChID, "Alarm set up notifications", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("Alarm set up notifications");
            assert notificationManager != null;
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(context, sviraChID);

        notifBuilder.setContentTitle("SpotOn Alarm")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setOngoing(true)
                .setAutoCancel(false)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setWhen(0)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLocalOnly(true);

        Intent snoozeIntent = new Intent(context, AutoStart.class);
        snoozeIntent.setAction("SNOOZE_ALARM");
        // Both buttons broadcast to AutoStart. They share request code 0 but have different
        // actions, so they are separate PendingIntents, and FLAG_CANCEL_CURRENT replaces any
        // earlier one of the same action.
        PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, 0, snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notifBuilder.addAction(R.drawable.ic_snooze, "Snooze", snoozePendingIntent);

        Intent dismissIntent = new Intent(context, AutoStart.class);
        dismissIntent.setAction("DISMISS_ALARM");
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0, dismissIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notifBuilder.addAction(R.drawable.ic_mute, "Dismiss", dismissPendingIntent);

        // The calling activity's own intent, tagged with the instance, is used as the full-screen
        // target, so that activity is shown again when the notification goes full screen.
        Intent fullScreenIntent = ((Activity) context).getIntent();
        fullScreenIntent.putExtra("instanca", inst);
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notifBuilder.setFullScreenIntent(fullScreenPendingIntent, true);

        notifBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

        assert notificationManager != null;
        notificationManager.notify(15555, notifBuilder.build());

    }


    /**
     * Schedules a single one-off ring after the saved snooze length. The setting is text like "10
     * minutes" and only its leading number is used; "15 minutes" fires 15 minutes from now.
     */
    public void SnuzAlarm(Context context, int instanca) {

        postavke = context.getSharedPreferences("com.solvotor.SpotOnAlarm", Context.MODE_PRIVATE); // 0 - for private mode

        String[] snuzVeliki = (postavke.getString("SnoozeDuzina", "10 minutes")).split(" ");

        int snuzMinuta = Integer.parseInt(snuzVeliki[0]); // dobavljam trenutno prosledjeno vrijeme

        Date dat = new Date();

        Calendar cal_now = Calendar.getInstance();
        cal_now.setTime(dat); //Trenutno vrijeme

        cal_now.add(Calendar.MINUTE, snuzMinuta);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        i.putExtra("requestCode", instanca);

        //Poseban requestcode kako bi se razlikovalo snoozovanje
        PendingIntent pi = PendingIntent.getBroadcast(context, (instanca + 555), i, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent i2 = new Intent(context, MainActivity.class);
        PendingIntent showInt = PendingIntent.getActivity(context, 0, i2, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlarmManager.AlarmClockInfo ai = new AlarmManager.AlarmClockInfo(cal_now.getTimeInMillis(), showInt);
            am.setAlarmClock(ai, pi);
        } else {
            am.setExact(AlarmManager.RTC_WAKEUP, cal_now.getTimeInMillis(), pi);
        }

    }

    public void cancelSnuz(Context context, int instanca) {

        Intent intent = new Intent(context, Alarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, (instanca + 555), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assert am != null;
        am.cancel(sender);

    }


    //****************************************************
    //         WAKE LOCK METODE
    //****************************************************

    private static PowerManager.WakeLock createPartialWakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        assert pm != null;
        // Despite the method name, the lock created is a full, screen-bright lock.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
        return pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SpotOnAlarm");

    }

    /**
     * Acquires only when neither lock exists yet, so a second ring while the locks are held does
     * not stack a second acquisition. The wake lock times out after ten minutes; the Wi-Fi lock
     * has no timeout.
     */
    private static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock == null && wifiLock == null) {
            sCpuWakeLock = createPartialWakeLock(context);
            wifiLock = createWifiLock(context);
            sCpuWakeLock.acquire(10 * 60 * 1000L);
            wifiLock.acquire();
        }

    }

    /**
     * isHeld is checked because the timed wake lock may already have expired, and releasing an
     * unheld reference-counted lock throws. Setting the fields to null lets the next ring acquire
     * fresh locks.
     */
    private static void releaseCpuLock() {

        if (sCpuWakeLock != null) {
            if (sCpuWakeLock.isHeld())
                sCpuWakeLock.release();
            sCpuWakeLock = null;

        }

        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }

            wifiLock = null;
        }
    }

    /**
     * Keeps Wi-Fi in high-performance mode for as long as the lock is held.
     */
    private static WifiManager.WifiLock createWifiLock(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        assert wm != null;
        return wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "SpotOnAlarm");
    }

    /**
     * Cancels both the instance's "upcoming" notification and the shared ringing notification,
     * whichever instance posted it.
     */
    public synchronized void UkloniNotifikacije(Context context, int instanca) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        notificationManager.cancel(instanca);
        notificationManager.cancel(15555); //requestcode je konstanta...takva je ostala
    }

}
