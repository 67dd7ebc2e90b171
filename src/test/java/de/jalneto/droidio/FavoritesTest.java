/*
 * Drives the Favourites tab on an app whose stored preferences hold a current station and a
 * favourites list. It checks that playing a favourite shows it on the Current page, and that
 * removing one asks first so that only the positive answer removes it. It also checks that a drop
 * reorders the list and that the order survives a relaunch. The menu's add action must be enabled
 * while the current station is missing from the list, add it once, then be disabled and answer a
 * second add with a toast. When no current station is stored, the default station that is shown
 * gets added, even if the list holds a null entry.
 */
package de.jalneto.droidio;

import static de.jalneto.droidio.AppTestSupport.idle;
import static de.jalneto.droidio.AppTestSupport.launch;
import static de.jalneto.droidio.AppTestSupport.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortListView;


import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Rule
    public final AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();
    private MainActivity activity;
    private ListView list;

    private RadioStation station(String name, String path) {
        RadioStation station = new RadioStation(server.getBaseUrl() + path);
        station.setName(name);
        return station;
    }

    /**
     * The favourites are stored as a Gson array and the current station as one object, and then
     * the app is launched so it reads them.
     */
    private void start(RadioStation current, RadioStation... favorites) throws Exception {
        preferences().edit()
                .putString("currentStation", new Gson().toJson(current))
                .putString("favoriteStations", new Gson().toJson(Arrays.asList(favorites))).commit();
        restart();
    }

    private void restart() throws Exception {
        activity = launch(server.getBaseUrl());
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            RadioStation station = (RadioStation) list.getAdapter().getItem(i);
            // A null entry in the list shows as the text null, so tests can see that it was kept.
            names.append(i == 0 ? "" : ",").append(station == null ? null : station.getName());
        }
        return names.toString();
    }

    private void answerRemove(int row, int button) {
        list.getChildAt(row).findViewById(R.id.click_remove).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(100);
    }

    @Test
    public void playsRemovesAndReordersFavoritesPersistently() throws Exception {
        start(station("Current", "/stream/4"), station("A", "/stream/1"), station("B", "/pls/2"),
                station("C", "/redirect/3"), station("D", "/stream/4"));
        assertEquals("A,B,C,D", names());

        // Row 1 is B, so playing it must show B's name and switch the pager to position 0.
        list.getChildAt(1).findViewById(R.id.results_button_play).performClick();
        idle(100);
        assertEquals("B", ((TextView) activity.findViewById(R.id.radio_station)).getText().toString());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // The negative answer keeps B, and the positive one removes it, giving A,C,D.
        answerRemove(1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("A,B,C,D", names());
        answerRemove(1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("A,C,D", names());
        assertTrue(ShadowToast.showedToast("Station removed from favourites."));

        // The drop listener is read by reflection so that a finished drag can be simulated without
        // touch events; drop(0, 2) moves A from first to last, giving C,D,A.
        Field dropListener = DragSortListView.class.getDeclaredField("mDropListener");
        dropListener.setAccessible(true);
        ((DragSortListView.DropListener) dropListener.get(list)).drop(0, 2);
        assertEquals("C,D,A", names());

        // A relaunch reads the favourites back from preferences, so the same order shows that the
        // new order was saved.
        restart();
        assertEquals("C,D,A", names());
    }

    private RoboMenu menu() {
        RoboMenu menu = new RoboMenu(activity);
        // The menu is created and prepared on a RoboMenu, in the order the framework uses before
        // showing it.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void menuAddsCurrentStationOnce() throws Exception {
        start(station("Current", "/stream/4"), station("A", "/stream/1"));
        RoboMenu menu = menu();
        assertTrue(menu.getItem(0).isEnabled());

        activity.onOptionsItemSelected(menu.getItem(0));
        // The current station is added after A.
        assertEquals("A,Current", names());
        assertTrue(ShadowToast.showedToast("Station added to favourites."));
        // Prepared again, the item is disabled, because Current is now a favourite.
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.getItem(0).isEnabled());

        // Selecting the item anyway only shows a toast and leaves the list unchanged.
        activity.onOptionsItemSelected(menu.getItem(0));
        assertTrue(ShadowToast.showedToast("The station is already a favourite."));
        assertEquals("A,Current", names());
    }

    @Test
    public void menuAddsShownDefaultStationWhileStoredListHoldsANull() throws Exception {
        // No current station is stored here, so the Current tab shows its default station, and the
        // add action appends that station after the null entry.
        preferences().edit().putString("favoriteStations", new Gson().toJson(Arrays.asList(station("A", "/stream/1"), null))).commit();
        restart();
        assertEquals("A,null", names());

        activity.onOptionsItemSelected(menu().getItem(0));
        idle(100);
        assertEquals("A,null,SomaFM Groove Salad", names());
    }
}
