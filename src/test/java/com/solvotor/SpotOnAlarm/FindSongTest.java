/*
 * Tests FindSong, the screen that searches tracks from a query typed into a SearchView in its
 * action bar. search() opens the screen, finds the SearchView by walking the window's view tree,
 * submits the query and waits for the results ListView to get an adapter. The test then checks the
 * listed names and the result intent returned by tapping a row. An empty result still gets an
 * adapter, with no rows.
 */
package com.solvotor.SpotOnAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FindSongTest {

    /**
     * act and lista are set by search and read by the test that follows.
     */
    private FindSong act;
    private ListView lista;

    @Before
    public void signIn() throws Exception {
        StandIns.webApi();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.solvotor.SpotOnAlarm", 0).edit()
                .putString("token", "tok-1").putString("ID", "alarmtester").commit();
    }

    /** Opens the screen, submits the query in its search field and waits for the list. */
    private void search(String upit) {
        act = Robolectric.buildActivity(FindSong.class).setup().get();
        // The main looper is idled before the view tree is searched, so work posted during startup
        // has run before the search field is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Passing true to setQuery submits the query instead of only filling in the text.
        searchView(act.getWindow().getDecorView()).setQuery(upit, true);
        lista = act.findViewById(R.id.lvPjesme);
        StandIns.waitFor(() -> lista.getAdapter() != null);
        // The ListView makes its child rows only after layout. getChildAt below depends on this.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 2000);
    }

    /** The search field in the action bar (the menu's action view). */
    private static SearchView searchView(View v) {
        // A depth-first search that returns the first SearchView found, or null if there is none.
        if (v instanceof SearchView) {
            return (SearchView) v;
        }
        // For a view that is not a ViewGroup the condition is false at once, so leaf views end the
        // search of their branch.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SearchView sv = searchView(((ViewGroup) v).getChildAt(i));
            if (sv != null) {
                return sv;
            }
        }
        return null;
    }

    @Test
    public void queryListsMatchesAndTapReturnsTheTrack() {
        search("light");
        // "light" must give exactly two rows, in this order.
        assertEquals(2, lista.getCount());
        assertEquals("Morning Light", ((TextView) lista.getChildAt(0).findViewById(R.id.txtImePlayliste)).getText().toString());
        assertEquals("Light Years Away", ((TextView) lista.getChildAt(1).findViewById(R.id.txtImePlayliste)).getText().toString());

        // Clicks the second row, which is passed as both view and position 1.
        lista.performItemClick(lista.getChildAt(1), 1, 0);
        StandIns.waitFor(act::isFinishing);
        ShadowActivity shadow = shadowOf(act);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent rezultat = shadow.getResultIntent();
        assertEquals("spotify:track:oQoaF1LlqsajAIxNKu8iS2", rezultat.getStringExtra("uriPjesme"));
        assertEquals("Light Years Away", rezultat.getStringExtra("imePjesme"));
        assertEquals("The Northern Lines", rezultat.getStringExtra("artist"));
        Bitmap slika = rezultat.getParcelableExtra("slika");
        assertNotNull(slika);
        assertEquals(300, slika.getWidth());
    }

    @Test
    public void queryWithoutMatchesShowsEmptyList() {
        // The wait in search still needs an adapter, so no matches must give an adapter with zero
        // rows rather than none.
        search("zzzz");
        assertEquals(0, lista.getCount());
    }
}
