/*
 * Lists the alarms kept in the "SpisakAlarma" string set in shared preferences. Each entry is
 * "id;time;days;enabled;cover". Every handler re-reads that set, copies it into a list and sorts
 * it by numeric id, so a list position is the same index as in the sorted entries; mojAdapter
 * sorts the same way, so both classes agree on which id a row holds. The floating button appends
 * an alarm with the next id. A tap opens AlarmSetUp for that row. A long press shows a delete
 * dialog that removes the entry, its per-id preference keys and image files, and passes the id to
 * Alarm.cancelAlarm. Each change ends by rebuilding the list through UcitajAlarme.
 */
package com.solvotor.SpotOnAlarm;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

public class WakeFragment extends Fragment {

    /**
     * Set in onViewCreated from the fragment's own view; null before then.
     */
    private SharedPreferences postavke;
    /**
     * Kept so onResume can tell whether onViewCreated has already run and set listView and
     * postavke.
     */
    private View mojView;
    private ListView listView;

    public WakeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloading on resume shows changes made in AlarmSetUp once the user comes back.
        if (mojView != null) {
            UcitajAlarme();
        }
    }

    @Override
    public View onCreateView (@NonNull LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_wake, container, false);
    }

    @Override
    public void onViewCreated (@NonNull final View mojView, final Bundle savedInstanceState) {

        this.mojView = mojView;
        postavke = mojView.getContext().getSharedPreferences("com.solvotor.SpotOnAlarm", 0);

        listView = mojView.findViewById(R.id.lvAlarmi);
        
        final FloatingActionButton fab = mojView.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewFab) {

                // Fallback used only while "SpisakAlarma" is absent: a single alarm with id 0 at 8
                // o'clock on weekdays, in the device's time style.
                Set<String> kofol = new TreeSet<>();

                Boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
                String pocetnoVrijeme;

                if (is24HourFormat) {
                    pocetnoVrijeme = "08:00";
                } else {
                    pocetnoVrijeme = "08:00 AM";
                }

                kofol.add("0;"+pocetnoVrijeme+";Mon, Tue, Wed, Thu, Fri;false;maliKaver.jpg");

                Set<String> outSet = postavke.getStringSet("SpisakAlarma", kofol);
                ArrayList<String> arej = new ArrayList<>();
                // The set from getStringSet is copied rather than changed in place, since Android
                // forbids modifying the set that call returns; a new set is written back below.
                arej.addAll(outSet);

                Collections.sort(arej, new NumericalStringComparator());

                // Sorted numerically, the last entry has the highest id, so the new id is that
                // plus one; ids 0, 1 and 4 give 5. On the first tap with nothing stored, the
                // default entry 0 is kept and the new alarm gets 1.
                int sljedeciBroj = Integer.parseInt(arej.get(arej.size()-1).split(";")[0])+1;

                arej.add(sljedeciBroj+";"+pocetnoVrijeme+";Mon, Tue, Wed, Thu, Fri;false;maliKaver.jpg");

                Collections.sort(arej, new NumericalStringComparator());

                // The saved TreeSet orders entries as plain strings, so every reader sorts them
                // again by number before using positions.
                Set<String> alarmi = new TreeSet<>();
                alarmi.addAll(arej);
                postavke.edit().putStringSet("SpisakAlarma", alarmi).apply();

                UcitajAlarme();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View viewLvCl, int i, long l) {

                Set<String> kofol = new TreeSet<>();

                Boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
                String pocetnoVrijeme;

                if (is24HourFormat) {
                    pocetnoVrijeme = "08:00";
                } else {
                    pocetnoVrijeme = "08:00 AM";
                }

                kofol.add("0;"+pocetnoVrijeme+";Mon, Tue, Wed, Thu, Fri;false;maliKaver.jpg");

                Set<String> outSet = postavke.getStringSet("SpisakAlarma", kofol);
                ArrayList<String> arej = new ArrayList<>();
                arej.addAll(outSet);

                Collections.sort(arej, new NumericalStringComparator());

                // The tapped position indexes the sorted entries, which match the adapter's rows
                // because UcitajAlarme built them in the same order.
                String[] cijelired = arej.get(i).split(";");

                Intent intent = new Intent(getActivity(), AlarmSetUp.class);
                intent.putExtra("instanca", cijelired[0]);
                // Both the alarm id and the row position are passed to AlarmSetUp as strings.
                intent.putExtra("izabraniRed", String.valueOf(i));
                startActivity(intent);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View viewLvLC, final int pozicija, long l) {

                // With only one row the long press does nothing, so the last alarm cannot be
                // deleted.
                if (listView.getAdapter ().getCount() > 1) {

                    Set<String> kofol = new TreeSet<>();

                    Boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
                    String pocetnoVrijeme;

                    if (is24HourFormat) {
                        pocetnoVrijeme = "08:00";
                    } else {
                        pocetnoVrijeme = "08:00 AM";
                    }

                    kofol.add("0;" + pocetnoVrijeme + ";Mon, Tue, Wed, Thu, Fri;false;maliKaver.jpg");

                    Set<String> outSet = postavke.getStringSet("SpisakAlarma", kofol);
                    final ArrayList<String> arej = new ArrayList<>();
                    arej.addAll(outSet);

                    Collections.sort(arej, new NumericalStringComparator());

                    // The list and the split entry are final because the delete button's listener
                    // uses them after this method returns.
                    final String[] cijelired = arej.get(pozicija).split(";");

                    final Dialog pitajBrisanje = new Dialog(viewLvLC.getContext());
                    pitajBrisanje.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    pitajBrisanje.setContentView(R.layout.delete_alarm_dialog);

                    ImageView ivKaver = pitajBrisanje.findViewById(R.id.ivCover);
                    TextView tvVrijeme = pitajBrisanje.findViewById(R.id.txtVrijeme);
                    TextView tvDani = pitajBrisanje.findViewById(R.id.txtDani);
                    Button btnBrisi = pitajBrisanje.findViewById(R.id.btnDelete);

                    ContextWrapper cw = new ContextWrapper(viewLvLC.getContext().getApplicationContext());
                    File directory = cw.getDir("profile", Context.MODE_PRIVATE);

                    // The dialog shows the small cover saved as "<id>-maliKaver.jpg"; without that
                    // file the layout's image stays.
                    File mypath = new File(directory, cijelired[0] + "-maliKaver.jpg");

                    if (mypath.exists()) {

                        Bitmap myBitmap = BitmapFactory.decodeFile(mypath.getAbsolutePath());
                        ivKaver.setImageBitmap(myBitmap);
                    }

                    tvVrijeme.setText(cijelired[1]);
                    tvDani.setText(cijelired[2]);

                    btnBrisi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View viewbtnBrisi) {

                            // Removes by the position captured when the dialog opened, from the
                            // list read at that moment, then saves what remains.
                            arej.remove(pozicija);
                            Set<String> alarmi = new TreeSet<>();
                            alarmi.addAll(arej);
                            postavke.edit().putStringSet("SpisakAlarma", alarmi).apply();
                            // Clears each preference key stored under this alarm's id prefix, one
                            // apply call per key.
                            postavke.edit().remove(cijelired[0] + "-vrijemeAlarma").apply();
                            postavke.edit().remove(cijelired[0] + "-chekboksVibriraj").apply();
                            postavke.edit().remove(cijelired[0] + "-shuffle").apply();
                            postavke.edit().remove(cijelired[0] + "-fadein").apply();
                            postavke.edit().remove(cijelired[0] + "-chekboksNotifaj").apply();
                            postavke.edit().remove(cijelired[0] + "-snooze").apply();
                            postavke.edit().remove(cijelired[0] + "-pjesma").apply();
                            postavke.edit().remove(cijelired[0] + "-plejlista").apply();
                            postavke.edit().remove(cijelired[0] + "-uri").apply();
                            postavke.edit().remove(cijelired[0] + "-dani").apply();
                            postavke.edit().remove(cijelired[0] + "-chekboks").apply();
                            postavke.edit().remove(cijelired[0] + "-ImeAlarma").apply();

                            Alarm alarm = new Alarm();
                            // The numeric id is passed to Alarm.cancelAlarm, the same id used for
                            // the preference keys.
                            alarm.cancelAlarm(getActivity(), Integer.parseInt(cijelired[0]));

                            ContextWrapper cw = new ContextWrapper(mojView.getContext().getApplicationContext());
                            File directory = cw.getDir("profile", Context.MODE_PRIVATE);

                            File mypath = new File(directory, cijelired[0] + "-thumbnail.jpg");
                            File mypathMaliKaver = new File(directory, cijelired[0] + "-maliKaver.jpg");

                            // File.delete returns false when a file was absent, and the result is
                            // only logged.
                            Log.i("..alarmapp..., thumbn del ", String.valueOf(mypath.delete()));
                            Log.i("..alarmapp..., cover del ", String.valueOf(mypathMaliKaver.delete()));

                            UcitajAlarme();

                            pitajBrisanje.dismiss();
                        }
                    });

                    pitajBrisanje.show();
                }
                // Returning true consumes the long press even when the dialog is not shown, so no
                // click follows it.
                return true;
            }
        });

        UcitajAlarme();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the empty OnFragmentInteractionListener, or attaching
        // throws.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Builds a fresh adapter on each call from the sorted entries and installs it on listView,
     * replacing any earlier one.
     */
    private void UcitajAlarme() {

        final ArrayList<mojAlarm> spisakAlarma = new ArrayList<>();

        final mojAdapter adapter;
        adapter = new mojAdapter(getActivity(), spisakAlarma);

        Set<String> kofol = new TreeSet<>();

        Boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
        String pocetnoVrijeme;

        if (is24HourFormat) {
            pocetnoVrijeme = "08:00";
        } else {
            pocetnoVrijeme = "08:00 AM";
        }

        kofol.add("0;"+pocetnoVrijeme+";Mon, Tue, Wed, Thu, Fri;false;maliKaver.jpg");

        Set<String> outSet = postavke.getStringSet("SpisakAlarma", kofol);
        ArrayList<String> arej = new ArrayList<>();
        arej.addAll(outSet);

        Collections.sort(arej, new NumericalStringComparator());

        for (int i = 0; i < arej.size(); i++){

            // Each entry must have all five fields; a shorter one throws
            // ArrayIndexOutOfBoundsException at the index reads below.
            String[] cijelaLista = arej.get(i).split(";");

            final String vrijemeAlarma = cijelaLista[1];
            final String dani = cijelaLista[2];
            // Boolean.valueOf yields true only for "true", ignoring case; any other text counts as
            // off.
            final boolean upaljen = Boolean.valueOf(cijelaLista[3]);
            final String imeKavera = cijelaLista[4];

            adapter.add(new mojAlarm(imeKavera, vrijemeAlarma, dani, upaljen));
        }

        listView.setAdapter(adapter);
    }

    // Orders alarm entries by their numeric id prefix, then lexically
    private class NumericalStringComparator implements Comparator<String> {

        @Override
        public int compare(String a, String b) {
            // The text before the first ';' must be an integer, or parseInt throws
            // NumberFormatException and the sort fails.
            final int i1 = Integer.parseInt(a.split (";") [0]);
            final int i2 = Integer.parseInt(b.split (";") [0]);

            // Comparing numerically puts "10;…" after "9;…", where plain string order would put it
            // before.
            int cmp = Integer.compare (i1, i2);

            if (cmp == 0) {
                // Equal ids fall back to whole-string order, so the comparison stays consistent
                // for duplicate ids.
                cmp = a.compareTo (b);
            }

            return cmp;
        }
    }

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    interface OnFragmentInteractionListener {
    }
}
