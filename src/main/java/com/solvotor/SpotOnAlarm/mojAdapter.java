/*
 * Binds each alarm row: cover image, label, time, days and an on/off switch. getView re-reads and
 * sorts "SpisakAlarma" the same way WakeFragment does, so the row position yields the alarm id
 * that names its image file and preference keys. Turning the switch on requires a saved "-uri"
 * value and passes the shown time to MainActivity.UpaliAlarm; turning it off passes the id to
 * Alarm's cancel methods. Either way the entry's enabled field is rewritten in preferences and the
 * list redrawn.
 */
package com.solvotor.SpotOnAlarm;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

class mojAdapter extends ArrayAdapter<mojAlarm> {

    private final SharedPreferences postavke;
    /**
     * The context passed in at construction, used for preferences, time format, the files
     * directory and the alarm calls.
     */
    private final Context sasa;

    mojAdapter(Context context, ArrayList<mojAlarm> alarmi) {
        super(context, 0, alarmi);
        sasa = context;
        postavke = context.getSharedPreferences("com.solvotor.SpotOnAlarm", 0);
    }

    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        final mojAlarm alarm = getItem(position);
        assert alarm != null;

        Set<String> kofol = new HashSet<>();
        kofol.add("0;08:00;Mon,Tue;false");

        // Read again on every getView call, so the id always comes from the current saved set, not
        // from the mojAlarm item.
        Set<String> outSet = postavke.getStringSet("SpisakAlarma", kofol);
        ArrayList<String> arej = new ArrayList<>();
        arej.addAll(outSet);

        Collections.sort(arej, new NumericalStringComparator());

        // Position indexes the sorted entries, matching the order in which WakeFragment filled
        // this adapter.
        final String izabraniAlarm = arej.get(position).split(";")[0];

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.alarmitem, parent, false);
        }
        // Lookup view for data population
        final ImageView ivKaver = convertView.findViewById(R.id.ivCover);
        final TextView tvVrijemeAlarma = convertView.findViewById(R.id.txtVrijeme);
        TextView tvImeAlarma = convertView.findViewById(R.id.txtLabel);
        TextView tvDani = convertView.findViewById(R.id.txtDani);
        final Switch swUpaljen = convertView.findViewById(R.id.swPaliAlarm);

        // A click listener fires only on user taps, so the setChecked call during binding below
        // does not schedule or cancel anything.
        swUpaljen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (swUpaljen.isChecked()) {

                    // With no saved "-uri" for this id, the switch is forced back off, and the
                    // saving below then stores the alarm as off.
                    if (postavke.getString(izabraniAlarm + "-uri", "").equals("")){
                        swUpaljen.setChecked(false);
                    } else {

                        String svira = "";

                        // A uri containing "track" takes the song name, one containing "playlist"
                        // or "album" the playlist name; any other uri leaves svira empty.
                        if (postavke.getString(izabraniAlarm + "-uri", "").contains("track")) {
                            svira = postavke.getString(izabraniAlarm + "-pjesma", "");
                        } else

                        if (postavke.getString(izabraniAlarm + "-uri", "").contains("playlist") || postavke.getString(izabraniAlarm + "-uri", "").contains("album")) {
                            svira = postavke.getString(izabraniAlarm + "-plejlista", "");
                        }

                        // The time is split on ':', so "07:30" gives "07" and "30", and "07:30 AM"
                        // gives "07" and "30 AM"; the 24-hour flag is passed along with the parts.
                        String[] cijeloVrijeme = tvVrijemeAlarma.getText().toString().split(":");
                        Boolean is24HourFormat = DateFormat.is24HourFormat(sasa);
                        MainActivity.UpaliAlarm(cijeloVrijeme, is24HourFormat, sasa,
                                svira, Integer.parseInt(izabraniAlarm) );

                    }

                } else {

                    // This Alarm is scoped to the else block; alarm below refers to the row's
                    // mojAlarm again.
                    Alarm alarm = new Alarm();
                    alarm.cancelAlarm(sasa,Integer.parseInt(izabraniAlarm));
                    alarm.cancelSnuz(sasa,Integer.parseInt(izabraniAlarm));
                }

                Set<String> kofol = new HashSet<>();
                kofol.add("0;" + (DateFormat.is24HourFormat(sasa) ? "08:00" : "08:00 AM") + ";Mon, Tue, Wed, Thu, Fri;false;maliKaver.jpg");

                // The default here only matters if the key is missing; the fallback passed at 611
                // has four fields, while this one has five.
                Set<String> outSet = postavke.getStringSet("SpisakAlarma", kofol);
                ArrayList<String> arej = new ArrayList<>();
                arej.addAll(outSet);

                Collections.sort(arej, new NumericalStringComparator());

                String[] sve = arej.get(position).split(";");
                // Only the enabled field changes; the cover field is always rewritten as
                // "maliKaver.jpg".
                arej.set(position, sve[0] + ";" + sve[1] + ";" + sve[2] + ";" + swUpaljen.isChecked() + ";maliKaver.jpg");

                // Stored as a HashSet, so readers rely on sorting, not on the set's order.
                Set<String> alarmi = new HashSet<>();
                alarmi.addAll(arej);
                postavke.edit().putStringSet("SpisakAlarma", alarmi).apply();
                // Updates the row item too, so notifyDataSetChanged redraws the switch in its new
                // state.
                alarm.upaljen = swUpaljen.isChecked();
                notifyDataSetChanged();
            }
        });

        Bitmap b = null;
        FileInputStream fis;
        try {
            ContextWrapper cw = new ContextWrapper(sasa.getApplicationContext());
            File directory = cw.getDir("profile", Context.MODE_PRIVATE);

            // The cover file name is the id, a dash and the item's cover name, e.g.
            // "3-maliKaver.jpg"; without that file the image is left unchanged.
            File f=new File(directory, izabraniAlarm + "-" + alarm.imeKavera);

            if (f.exists()) {

                fis = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fis);
                fis.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        if (b != null) {

            ivKaver.setImageBitmap(b);
        }

        // Alarms with no saved label show an empty label.
        tvImeAlarma.setText (postavke.getString(izabraniAlarm + "-ImeAlarma", ""));
        tvVrijemeAlarma.setText (alarm.vrijemeAlarma);
        tvDani.setText (alarm.dani);

        // Runs after the listener is set but, being a programmatic change, does not trigger it.
        swUpaljen.setChecked (alarm.upaljen);

        // Return the completed view to render on screen
        return convertView;
    }

    // Orders alarm entries by their numeric id prefix, then lexically
    private class NumericalStringComparator implements Comparator<String> {

        @Override
        public int compare(String a, String b) {
            // Same ordering as in WakeFragment; both must match for positions to map to the same
            // ids.
            final int i1 = Integer.parseInt(a.split (";") [0]);
            final int i2 = Integer.parseInt(b.split (";") [0]);

            int cmp = Integer.compare (i1, i2);

            if (cmp == 0) {
                cmp = a.compareTo (b);
            }

            return cmp;
        }
    }
}
