/*
 * Launches MainActivity under Robolectric and checks what the first screen shows: the pager's
 * three tab titles, the name of the current station and the length and second entry of the
 * favourites list.
 */
package de.jalneto.droidio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThreeTabsWithDefaultStationAndFavorites() {
        // setup() takes the activity through create, start, resume and visible in one call, so its
        // views exist before they are looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs any work posted to the main looper during start-up, so views filled by posted tasks
        // are populated before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Current", pager.getAdapter().getPageTitle(0));
        assertEquals("Favourites", pager.getAdapter().getPageTitle(1));
        assertEquals("Find", pager.getAdapter().getPageTitle(2));

        TextView stationName = (TextView) activity.findViewById(R.id.radio_station);
        assertEquals("SomaFM Groove Salad", stationName.getText().toString());

        ListView favorites = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(3, favorites.getAdapter().getCount());
        // The adapter hands back plain Objects, so the second entry (index 1) is cast to
        // RadioStation to read its name.
        assertEquals("SomaFM Drone Zone", ((RadioStation) favorites.getAdapter().getItem(1)).getName());
    }
}
