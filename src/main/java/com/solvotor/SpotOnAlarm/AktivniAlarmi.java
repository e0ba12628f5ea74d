/*
 * Keeps the app's list of scheduled alarms in shared preferences, along with a label for the
 * earliest one, and tells the home-screen widget to update after each change. Each entry in the
 * "SviAlarmi" string set has the form instance;trigger-time-in-milliseconds. Saving or deleting
 * copies the set into a list, removes entries with the same instance, sorts the rest by time with
 * the inner comparator, and writes the set back. The first entry after sorting becomes
 * "NajRanijiAlarm", written as instance;weekday month day time, which is the first four
 * space-separated tokens of Date.toString().
 */
package com.solvotor.SpotOnAlarm;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import layout.SpotOnWidget;

class AktivniAlarmi {


    /**
     * Records or reschedules one instance. punoVrijemeAlarma is the trigger time in milliseconds
     * as text. kratkoVrijeme is the Date.toString() text of the same moment and is used only when
     * no entries are stored yet.
     */
    void SnimiAlarm(String instanca, String punoVrijemeAlarma, String kratkoVrijeme, SharedPreferences postavke, Context context) {

        Set<String> kofolAlarmi = new TreeSet<>();

        // An empty stored set, or no set at all, compares equal to the empty default. In that case
        // the new entry is the only one, so it is also the earliest.
        if (postavke.getStringSet("SviAlarmi", kofolAlarmi).equals(kofolAlarmi)) {
            kofolAlarmi.add(instanca + ";" + punoVrijemeAlarma);
            postavke.edit().putStringSet("SviAlarmi", kofolAlarmi).apply();
            // Keeps the weekday, month, day and clock time tokens of kratkoVrijeme and drops the
            // zone and year.
            postavke.edit().putString("NajRanijiAlarm", instanca + ";" + kratkoVrijeme.split(" ")[0] + " " + kratkoVrijeme.split(" ")[1] + " " + kratkoVrijeme.split(" ")[2] + " " + kratkoVrijeme.split(" ")[3]).apply();
        } else {

            Set<String> SviAlarmiSet = postavke.getStringSet("SviAlarmi", kofolAlarmi);

            // Copied into a list so entries can be removed and sorted without editing the set
            // returned by the preferences.
            ArrayList<String> arejSviAlarmi = new ArrayList<>();

            arejSviAlarmi.addAll(SviAlarmiSet);

            for (int ia = 0; ia < arejSviAlarmi.size(); ia++) {
                if (instanca.equals(arejSviAlarmi.get(ia).split(";")[0])) {
                    arejSviAlarmi.remove(ia);
                }
            }

            // Added after the removal pass, so the instance's new time takes the place of the old
            // one.
            arejSviAlarmi.add(instanca + ";" + punoVrijemeAlarma);

            // Sorts by milliseconds, ascending, so index 0 is the soonest; for example "3;5000"
            // and "1;2000" sort with "1;2000" first.
            Collections.sort(arejSviAlarmi, new NumericalStringComparator());

            // Rebuilds a Date from the soonest entry's milliseconds so its toString() tokens can
            // form the label.
            Date vrijemeAlarma = new Date(Long.parseLong(arejSviAlarmi.get(0).split(";")[1]));

            postavke.edit().putString("NajRanijiAlarm", arejSviAlarmi.get(0).split(";")[0] + ";" + vrijemeAlarma.toString().split(" ")[0] + " " + vrijemeAlarma.toString().split(" ")[1] + " " + vrijemeAlarma.toString().split(" ")[2] + " " + vrijemeAlarma.toString().split(" ")[3]).apply();
            // Writes a fresh TreeSet rather than the set object the preferences returned.
            Set<String> alarmiSet = new TreeSet<>();
            alarmiSet.addAll(arejSviAlarmi);
            postavke.edit().putStringSet("SviAlarmi", alarmiSet).apply();
        }

        // The widget is updated only when the "WidgetAktivan" flag is true; the flag defaults to
        // false.
        boolean widgetAktivan = postavke.getBoolean("WidgetAktivan", false);
        if (widgetAktivan) {
            UpdateWidget(context);
        }
    }

    /**
     * Removes one instance's entry and recomputes the earliest-alarm label. When nothing is stored
     * it does nothing at all, not even a widget update.
     */
    void IzbrisiAlarm(String instanca, SharedPreferences postavke, Context context) {

        Set<String> kofolAlarmi = new TreeSet<>();

        //Ako nema nikakvih podataka o alarmima, nastavak nema smisla.
        if (!postavke.getStringSet("SviAlarmi", kofolAlarmi).equals(kofolAlarmi)) {

            Set<String> SviAlarmiSet = postavke.getStringSet("SviAlarmi", kofolAlarmi);

            ArrayList<String> arejSviAlarmi = new ArrayList<>();

            arejSviAlarmi.addAll(SviAlarmiSet);

            // When the single stored entry is this instance's, the set is cleared and the label
            // becomes "No alarms". Another instance's single entry is left as it is.
            if (arejSviAlarmi.size() == 1 && instanca.equals(arejSviAlarmi.get(0).split(";")[0])) {
                postavke.edit().putStringSet("SviAlarmi", kofolAlarmi).apply();
                postavke.edit().putString("NajRanijiAlarm", "No alarms").apply();
            } else if (arejSviAlarmi.size() > 1) {
                for (int ia = 0; ia < arejSviAlarmi.size(); ia++) {
                    if (instanca.equals(arejSviAlarmi.get(ia).split(";")[0])) {
                        arejSviAlarmi.remove(ia);
                    }
                }

                // After removal, the soonest remaining entry becomes the new label and the
                // remaining entries become the new stored set.
                Collections.sort(arejSviAlarmi, new NumericalStringComparator());

                Date vrijemeAlarma = new Date(Long.parseLong(arejSviAlarmi.get(0).split(";")[1]));

                postavke.edit().putString("NajRanijiAlarm", arejSviAlarmi.get(0).split(";")[0] + ";" + vrijemeAlarma.toString().split(" ")[0] + " " + vrijemeAlarma.toString().split(" ")[1] + " " + vrijemeAlarma.toString().split(" ")[2] + " " + vrijemeAlarma.toString().split(" ")[3]).apply();
                Set<String> alarmiSet = new TreeSet<>();
                alarmiSet.addAll(arejSviAlarmi);
                postavke.edit().putStringSet("SviAlarmi", alarmiSet).apply();
            }

            boolean widgetAktivan = postavke.getBoolean("WidgetAktivan", false);
            if (widgetAktivan) {
                UpdateWidget(context);
            }

        }

    }

    /**
     * Orders entries by the millisecond number after the semicolon. An entry whose second field is
     * missing or not numeric makes the sort throw.
     */
    private class NumericalStringComparator implements Comparator<String> {
        @Override
        public int compare(String s1, String s2) {
            long vrijeme1 = Long.parseLong(s1.split(";")[1]);
            long vrijeme2 = Long.parseLong(s2.split(";")[1]);
            return Long.compare(vrijeme1, vrijeme2);
        }
    }

    /**
     * Broadcasts the standard widget update action with every id currently placed for
     * SpotOnWidget, so that provider receives an update request covering all of them.
     */
    private void UpdateWidget(Context context) {
        Intent intent = new Intent(context, SpotOnWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(context, SpotOnWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

}
