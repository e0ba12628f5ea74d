/*
 * A broadcast receiver that re-arms saved alarms after boot or an app update, and relays
 * notification button presses and timer actions. On boot it reads the "SpisakAlarma" set, where
 * entries have the form instance;time;days;enabled;image. It sorts them by instance number and
 * passes each enabled one to MainActivity.UpaliAlarm. Snooze and dismiss presses are stored for
 * ShowAlarm, which is then brought up, and are also rebroadcast. Timer actions are passed to
 * SleepFragment.
 */
package com.solvotor.SpotOnAlarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * When the phone restarts, the alarm will be lost. An Alarm Receiver is needed to set the
 * alarm when system started.
 */
public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences postavke;
        postavke = context.getSharedPreferences("com.solvotor.SpotOnAlarm", Context.MODE_PRIVATE);

        // Both package-update and boot broadcasts need the alarms re-armed.
        if (Objects.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED") |
                Objects.equals(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {


            Set<String> kofol = new TreeSet<>();

            Boolean is24HourFormat = DateFormat.is24HourFormat(context);

            String pocetnoVrijeme;

            if (is24HourFormat) {
                pocetnoVrijeme = "08:00";
            } else {
                pocetnoVrijeme = "08:00 AM";
            }

            // When no list is saved, this default holds only instance 0 with its enabled field set
            // to "false", so nothing is scheduled.
            kofol.add("0;"+pocetnoVrijeme+";Mon, Tue, Wed, Thu, Fri;false;maliKaver.jpg"); //Podrazumijevano pravljenje nulte instance
            Set<String> outSet = postavke.getStringSet("SpisakAlarma", kofol);

            ArrayList<String> arej = new ArrayList<>();

            arej.addAll(outSet);

            // Sorting by instance number puts "10" after "2". Entries with equal numbers fall back
            // to whole-string order.
            Collections.sort(arej, new NumericalStringComparator());

            for (int i = 0; i < arej.size(); i++) {
                String[] cijeliRed = arej.get(i).split(";");
                int instanca = Integer.parseInt(cijeliRed[0]);
                boolean upaljenAlarm = Boolean.valueOf(cijeliRed[3]);
                // Only the time field is split on ':', so "07:30 PM" gives "07" and "30 PM"; the
                // marker stays attached to the minutes.
                String[] cijeloVrijeme = cijeliRed[1].split(":");

                if (upaljenAlarm) {
                    try {
                        //Odredjujem sta alarm svira prema sacuvanom uri-ju.
                        String uri = postavke.getString(instanca+"-uri", "");
                        String svira = "nista";
                        // A URI containing "track" is checked first and uses the saved song name.
                        // "playlist" or "album" uses the playlist name. Anything else keeps
                        // "nista".
                        if (uri.contains("track")) {
                            svira = postavke.getString(instanca+"-pjesma", "");
                        } else if (uri.contains("playlist") | uri.contains("album")) {
                            svira = postavke.getString(instanca+"-plejlista", "");
                        }

                        MainActivity.UpaliAlarm(cijeloVrijeme, is24HourFormat, context, svira, instanca);
                    } catch (Throwable e) { //Greska se zanemaruje, prelazi se na sljedeci alarm.
                    }
                }

            }

        } else if (Objects.equals(intent.getAction(), "SNOOZE_ALARM")) {
            // SNOOZE_ALARM and DISMISS_ALARM come from the buttons on the ringing notification
            // that Alarm builds.
            PosaljiNotifKlik("SNOOZE", postavke, context);
        } else if (Objects.equals(intent.getAction(), "DISMISS_ALARM")) {
            PosaljiNotifKlik("DISMISS", postavke, context);
        } else if (Objects.equals(intent.getAction(), "STOP_TIMER")) {
            // Both timer actions pass their own action string to SleepFragment.
            PosaljiStopTimer(intent.getAction());
        }  else if (Objects.equals(intent.getAction(), "ADD_TIME")) {
            PosaljiAddTimer(intent.getAction());
        }

    }

    /**
     * Orders entries numerically by the instance number before the first semicolon. A non-numeric
     * instance field makes the sort throw.
     */
    private class NumericalStringComparator implements Comparator<String> {
        @Override
        public int compare(String s1, String s2) {
            Integer s1Int = Integer.parseInt(s1.split(";")[0]);
            Integer s2Int = Integer.parseInt(s2.split(";")[0]);
            int cmp = Integer.compare(s1Int, s2Int);
            if (cmp == 0) {
                cmp = s1.compareTo(s2);
            }
            return cmp;
        }
    }

    private void PosaljiStopTimer(String por) {
        SleepFragment.PrimiPoruku(por);
    }

    private void PosaljiAddTimer(String por) {
        SleepFragment.PrimiPoruku(por);
    }

    private void PosaljiNotifKlik(String poruka, SharedPreferences postavke, Context context) {
        //Poruka koju ShowAlarm cita
        postavke.edit().putString("ShAlPoruka",poruka).apply();

        Log.i("..alarm... ", "resumiram showalarm");
        // The message is stored before ShowAlarm starts, so the activity can read the command once
        // it is running. Alarm.onReceive clears it on the next ring.
        Intent resumeShowAlarm = new Intent(context, ShowAlarm.class);
        resumeShowAlarm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(resumeShowAlarm);

        Log.i("..alarm... ", "saljem broadcast");
        // Also broadcasts with the message itself ("SNOOZE" or "DISMISS") as the action.
        Intent intentSasa = new Intent(poruka);
        context.sendBroadcast(intentSasa);
    }

}
