package de.jalneto.droidio;

import static de.jalneto.droidio.AppTestSupport.launch;
import static de.jalneto.droidio.AppTestSupport.preferences;
import static de.jalneto.droidio.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import de.jalneto.droidio.StationSearch.JSONAdapterUber;
import de.jalneto.droidio.StationSearch.UberStationsAPI;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindTabTest {

    @Rule
    public final AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();
    private MainActivity activity;
    private ListView results;

    private void start(String directory) throws Exception {
        activity = launch(directory);
        results = (ListView) activity.findViewById(R.id.results_combined_search);
    }

    private void search(String name, String artist, String song, String genre, String country) {
        // Clear comes first so that fields from the previous search do not carry over.
        activity.findViewById(R.id.clear_button).performClick();
        ((EditText) activity.findViewById(R.id.input_station_name)).setText(name);
        ((EditText) activity.findViewById(R.id.input_current_artist)).setText(artist);
        ((EditText) activity.findViewById(R.id.input_current_song)).setText(song);
        select(R.id.input_genre, genre);
        select(R.id.input_country, country);
        activity.findViewById(R.id.find_button).performClick();
    }

    /**
     * Selects by the text shown; a text that no item has leaves the selection unchanged, and if
     * several items match, the last one wins.
     */
    private void select(int spinnerId, String item) {
        Spinner spinner = (Spinner) activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
            }
        }
    }

    private String rowText(int row, int id) {
        return ((TextView) results.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Waits for the result rows, each with its details line and enabled buttons. */
    private void waitForRows(int count) throws InterruptedException {
        // With zero rows there is no play button to check, so only the adapter count and the drawn
        // child count are compared.
        waitFor(count + " result rows", () -> results.getAdapter().getCount() == count && results.getChildCount() == count
                && (count == 0 || results.getChildAt(count - 1).findViewById(R.id.results_button_play).isEnabled()));
    }

    @Test
    public void searchesByEachFieldShowsDetailsAndClears() throws Exception {
        start(server.getBaseUrl());

        // Name "rock" with artist "AB" gives two rows here; the first row's details join genre,
        // encoding in capitals, bitrate and language with bullets.
        search("rock", "AB", "", "All genres", "All countries");
        waitForRows(2);
        assertEquals("Radio Rocksteady", rowText(0, R.id.result_station_name));
        assertEquals("Queen: Bohemian Rhapsody", rowText(0, R.id.result_station_current));
        assertEquals("Rock \u2022 MP3 \u2022 128 kbps \u2022 German", rowText(0, R.id.result_station_metadata));
        assertTrue(results.getChildAt(0).findViewById(R.id.results_button_addfav).isEnabled());

        search("", "Miles", "", "All genres", "All countries");
        waitForRows(1);
        assertEquals("Blue Note Lounge", rowText(0, R.id.result_station_name));

        search("", "", "Waterloo", "All genres", "All countries");
        waitForRows(1);
        assertEquals("Hit Parade", rowText(0, R.id.result_station_name));

        // Genre and country are picked from the spinners while the text fields stay empty.
        search("", "", "", "Rock", "United Kingdom");
        waitForRows(1);
        assertEquals("Rock Classics", rowText(0, R.id.result_station_name));

        // Clear must empty the text fields, reset both spinners to their first item and empty the
        // results.
        activity.findViewById(R.id.clear_button).performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.input_station_name)).getText().toString());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.input_genre)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) activity.findViewById(R.id.input_country)).getSelectedItemPosition());
        assertEquals(0, results.getAdapter().getCount());
    }

    @Test
    public void lateAnswersLeaveNewerResultsAlone() throws Exception {
        start(server.getBaseUrl());
        // Find pressed twice: the first search's timer must not clear the results later.
        search("rock", "", "", "All genres", "All countries");
        // The second press starts the search again while the first one is still pending.
        activity.findViewById(R.id.find_button).performClick();
        waitForRows(2);
        // Running the clock for the full search timeout must neither clear the two rows nor show
        // the timeout toast.
        AppTestSupport.idle(activity.getResources().getInteger(R.integer.timeoutSearch));
        assertEquals(2, results.getAdapter().getCount());
        assertFalse(ShadowToast.showedToast("The search timed out."));

        // A row drawn again asks for its details; Clear comes before they arrive.
        results.getAdapter().getView(1, null, results);
        activity.findViewById(R.id.clear_button).performClick();
        // The sleep gives the detail request time to be answered on its thread, so its answer can
        // reach the looper after Clear.
        Thread.sleep(500);
        AppTestSupport.idle(100);
        assertEquals(0, results.getAdapter().getCount());

        // A stream lookup answered without a result array plays nothing.
        HttpServer directory = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers with status 200 and the two bytes {}, so neither a station lookup nor
        // a search finds a result array.
        directory.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        directory.start();
        try {
            start("http://127.0.0.1:" + directory.getAddress().getPort());
            JSONAdapterUber adapter = (JSONAdapterUber) results.getAdapter();
            // The lookup is called directly with a made-up station id, because the empty directory
            // yields no row to click.
            UberStationsAPI.getInstance(activity).getStationStreamingURLAndPlay(new JSONObject("{\"station_id\":1}"), AppTestSupport.tabCurrent(), adapter);
            // The dialog closing marks the end of the lookup; the sleep and idle then let any
            // playback it started become visible.
            waitFor("the lookup's end", () -> !adapter.getSearchDialog().isShowing());
            Thread.sleep(200);
            AppTestSupport.idle(100);
            assertFalse(AppTestSupport.tabCurrent().isPlaying());
            // So does a search: it ends without rows.
            search("rock", "", "", "All genres", "All countries");
            waitFor("the search's end", () -> !adapter.getSearchDialog().isShowing());
            // A search given the same empty answer ends with no rows.
            assertEquals(0, results.getAdapter().getCount());
        } finally {
            directory.stop(0);
        }
    }

    @Test
    public void searchWithoutMatchOrAnswerToasts() throws Exception {
        start(server.getBaseUrl());
        search("no such station", "", "", "All genres", "All countries");
        waitFor("the no-stations toast", () -> ShadowToast.showedToast("No stations found."));

        // A socket that accepts but never replies keeps the search waiting until its timer fires.
        try (ServerSocket silent = new ServerSocket(0)) {
            start("http://127.0.0.1:" + silent.getLocalPort());
            search("rock", "", "", "All genres", "All countries");
            // Accepting first ensures the request is under way before the clock is run through the
            // timeout.
            try (Socket client = silent.accept()) {
                AppTestSupport.idle(activity.getResources().getInteger(R.integer.timeoutSearch));
                assertTrue(ShadowToast.showedToast("The search timed out."));
                assertEquals(0, results.getAdapter().getCount());
            }
        }
    }

    @Test
    public void playsResultOnCurrentTab() throws Exception {
        start(server.getBaseUrl());
        // This search gives one row, whose play button hands the station to the Current tab.
        search("Rocksteady", "", "", "All genres", "All countries");
        waitForRows(1);
        results.getChildAt(0).findViewById(R.id.results_button_play).performClick();

        TextView stationName = (TextView) activity.findViewById(R.id.radio_station);
        waitFor("the station on the Current tab", () -> stationName.getText().toString().equals("Radio Rocksteady"));
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // The service exists only after idle has delivered its start intent, so both the service
        // and its foreground notification are polled for.
        waitFor("the service playing it", () -> AppTestSupport.service() != null
                && shadowOf(AppTestSupport.service()).getLastForegroundNotification() != null);
        // The foreground notification's title carries the station's name.
        assertEquals("Radio Rocksteady", shadowOf(AppTestSupport.service()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void addsResultToFavoritesOnce() throws Exception {
        start(server.getBaseUrl());
        search("Blue Note", "", "", "All genres", "All countries");
        waitForRows(1);
        View addButton = results.getChildAt(0).findViewById(R.id.results_button_addfav);
        ListView favorites = (ListView) activity.findViewById(android.R.id.list);

        addButton.performClick();
        // The favourites hold three entries before the add, so the new one shows as the fourth
        // row, at index 3.
        waitFor("the new favourite", () -> favorites.getAdapter().getCount() == 4);
        assertEquals("Blue Note Lounge", ((RadioStation) favorites.getAdapter().getItem(3)).getName());
        assertTrue(preferences().getString("favoriteStations", "").contains(server.getBaseUrl() + "/pls/2"));
        assertTrue(ShadowToast.showedToast("Station added to favourites."));

        // A second click only shows a toast, and the count stays at four.
        addButton.performClick();
        waitFor("the already-a-favourite toast", () -> ShadowToast.showedToast("The station is already a favourite."));
        assertEquals(4, favorites.getAdapter().getCount());
    }
}
