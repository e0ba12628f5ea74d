/*
 * Tests FindPlaylists for each of its three kinds: "Playlists", "Albums" and "Songs". open()
 * starts the screen with the kind in "zaPrikazat" and reads the row names in adapter order. tap()
 * clicks a row and returns the result intent. tap works on the lista field left by the latest
 * open, so it must follow an open call. The test checks the extras and cover bitmap returned for
 * each kind.
 */
package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindPlaylistsTest {

    /**
     * The list from the most recent open call. Its context is the activity that tap expects to
     * finish.
     */
    private RecyclerView lista;

    @Before
    public void signIn() throws Exception {
        StandIns.webApi();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.solvotor.SpotOnAlarm", 0).edit()
                .putString("token", "tok-1").putString("ID", "alarmtester").commit();
    }

    /** Opens the screen for one kind and returns the names it lists. */
    private List<String> open(String zaPrikazat) {
        // Alarm index "1" is passed as "instanca", as the alarm editor does.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindPlaylists.class)
                .putExtra("instanca", "1").putExtra("zaPrikazat", zaPrikazat);
        lista = Robolectric.buildActivity(FindPlaylists.class, intent).setup().get().findViewById(R.id.lvPlaylists);
        StandIns.waitFor(() -> lista.getAdapter() != null);
        // measure(0, 0) uses UNSPECIFIED specs. The layout at 1000x2000 then makes view holders
        // for the rows, so findViewHolderForAdapterPosition is not null for the three or four rows
        // here.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
        List<String> imena = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            TextView ime = lista.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.txtImePlayliste);
            imena.add(ime.getText().toString());
        }
        return imena;
    }

    /** Taps a row and returns the result intent. */
    private Intent tap(int pozicija) {
        // The RecyclerView was inflated by the activity, so its context is that FindPlaylists
        // instance.
        Activity act = (Activity) lista.getContext();
        lista.findViewHolderForAdapterPosition(pozicija).itemView.performClick();
        // The result is set when the row is picked, and the activity is finishing once that has
        // happened.
        StandIns.waitFor(act::isFinishing);
        ShadowActivity shadow = shadowOf(act);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    @Test
    public void listsEachKindAndReturnsThePick() {
        assertEquals(Arrays.asList("Morning Boost", "Focus Flow", "My Playlist #3"), open("Playlists"));
        // Position 2 is the third row, "My Playlist #3".
        Intent rezultat = tap(2);
        assertEquals("spotify:playlist:mE4lBYOvfZ8UzDzV8fUkki", rezultat.getStringExtra("uriPlejliste"));
        assertEquals("My Playlist #3", rezultat.getStringExtra("imePlejliste"));
        Bitmap slika = rezultat.getParcelableExtra("slika");
        // This playlist comes back with the no_cover drawable as its bitmap. Robolectric records
        // the resource id a bitmap was decoded from.
        assertEquals(R.drawable.no_cover, shadowOf(slika).getCreatedFromResId());

        assertEquals(Arrays.asList("Quiet Rooms", "Signals", "Night Transit"), open("Albums"));
        rezultat = tap(1);
        assertEquals("spotify:album:fJBd0Kh8oOOL8dKLzdocJ2", rezultat.getStringExtra("uriPlejliste"));
        assertEquals("Signals", rezultat.getStringExtra("imePlejliste"));
        Bitmap kaverAlbuma = rezultat.getParcelableExtra("slika");
        // The album's cover bitmap is not the no_cover drawable, and its width is 300.
        assertNotEquals(R.drawable.no_cover, shadowOf(kaverAlbuma).getCreatedFromResId());
        assertEquals(300, kaverAlbuma.getWidth());

        assertEquals(Arrays.asList("Morning Light", "Slow Rain", "Wake Up Call", "Café Dreams"), open("Songs"));
        rezultat = tap(0);
        // Tracks use different extra keys from playlists and albums: uriPjesme, imePjesme and
        // artist instead of uriPlejliste and imePlejliste.
        assertEquals("spotify:track:zJr4i0B3JrTAwR4y9ojflj", rezultat.getStringExtra("uriPjesme"));
        assertEquals("Morning Light", rezultat.getStringExtra("imePjesme"));
        assertEquals("Anna Vale", rezultat.getStringExtra("artist"));
        Bitmap kaverPjesme = rezultat.getParcelableExtra("slika");
        // The track's cover must be its own Bitmap object, not the one returned for the album.
        assertNotSame(kaverAlbuma, kaverPjesme);
        assertEquals(300, kaverPjesme.getWidth());
    }
}
