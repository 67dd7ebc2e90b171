/*
 * Runs station searches and stream-address lookups against a radio directory, showing progress in
 * an adapter's search dialog and guarding each request with a countdown timer. searchCombined
 * turns form fields into one query string for search, whose JSON "result" array is handed to the
 * adapter. The two stream lookups read the first result's url, build a RadioStation from it plus
 * the chosen search entry, and pass it to a play or favorite listener. All requests share one
 * AsyncHttpClient and one timer field. Starting a new request cancels the previous timer, and a
 * timer that runs out cancels pending requests for the adapter's context and swaps in a new
 * client.
 */
package de.jalneto.droidio.StationSearch;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import de.jalneto.droidio.AddFavoriteListener;
import de.jalneto.droidio.PlayRadioStationListener;
import de.jalneto.droidio.R;
import de.jalneto.droidio.RadioStation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioTimeAPI {

    private final String logTag = "RadioTimeAPI";

    /**
     * Shared instance made by the first getInstance call; the Context passed then is kept, and
     * contexts passed on later calls are ignored.
     */
    private static RadioTimeAPI instance;
    private Context context;
    /**
     * Not final: an expiring timer replaces it with a new client, so each request uses whichever
     * client the field holds when it starts.
     */
    private AsyncHttpClient httpClient;

    /**
     * Holds only the most recently started timer. Each search or lookup cancels the one before it
     * and replaces it, so a response cancels whichever timer was started last.
     */
    private RadioTimeTimeoutTimer searchTimer;



    public RadioTimeAPI(Context context) {
        this.httpClient = new AsyncHttpClient();
        this.context = context;
    }

    /**
     * Creates the shared instance lazily on first use and returns the same object afterwards.
     */
    public static RadioTimeAPI getInstance(Context context) {
        if (instance == null) {
            instance = new RadioTimeAPI(context);
        }
        return instance;
    }

    public void searchCombined(String sName, String sArtist, String sTitle, String sGenre, String sCountry, JSONAdapterRadioTime adapter) {
        String searchQuery = "";
        if (sName.length() > 2) {
            // Each run of %, @, # , & or ? becomes one space, so typed text cannot open a new @
            // clause; genre and country are appended without this cleaning.
            String cleanName = sName.replaceAll("[%@#&?]+", " ");
            searchQuery += "@callsign *" + cleanName + "*";
        }
        if (sArtist.length() > 2) {
            String cleanArtist = sArtist.replaceAll("[%@#&?]+", " ");
            searchQuery += "@artist *" + cleanArtist + "*";
        }
        if (sTitle.length() > 2) {
            String cleanTitle = sTitle.replaceAll("[%@#&?]+", " ");
            searchQuery += "@title *" + cleanTitle + "*";
        }
        if (sGenre != null && !sGenre.equals("")) {
            searchQuery += "@genre " + sGenre;
        }
        if (sCountry != null && !sCountry.equals("")) {
            searchQuery += "@country " + sCountry;
        }
        search(searchQuery, adapter);
    }

    /**
     * Shows the searching dialog and restarts the timeout, using the length from
     * R.integer.timeoutSearch with one-second ticks, before sending the GET, so a reply always
     * finds a timer to cancel.
     */
    public void search(String search, JSONAdapterRadioTime adapter) {

        Log.d(logTag, "");
        adapter.getSearchDialog().setMessage(adapter.getContext().getString(R.string.msg_searching));
        adapter.getSearchDialog().show();
        if (searchTimer != null) searchTimer.cancel();
        searchTimer = new RadioTimeTimeoutTimer(
                context.getResources().getInteger(R.integer.timeoutSearch),
                1000, adapter);

        searchTimer.start();
        httpClient.get(adapter.getContext(), "", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(logTag, response.toString());
                // Stops the timeout first so it cannot empty the list that is about to be filled.
                searchTimer.cancel();
                try {
                    adapter.updateData(response.getJSONArray("result"));
                } catch (JSONException ex) {
                    // A reply without a result array ends the search like a failed one.
                    Log.e(logTag, ex.getMessage());
                    adapter.getSearchDialog().dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {

                Log.e(logTag, statusCode + " " + e.getMessage());

            }
        });
    }

    /**
     * Looks up a station's stream address by its station_id, which optInt turns into 0 when
     * absent, with a fixed 10-second timeout, then plays it. The dialog and timer are ended as
     * soon as any successful reply arrives, before its body is checked, so a reply without a url
     * ends with nothing played.
     */
    public void getStationStreamingURLAndPlay(final JSONObject stationJSON, final PlayRadioStationListener listener, final JSONAdapterRadioTime adapter) {

        String url = getStationStreamURL(stationJSON.optInt("station_id"));
        Log.d(logTag, url);
        if (searchTimer != null) searchTimer.cancel();
        searchTimer = new RadioTimeTimeoutTimer(10 * 1000, 1000, adapter);
        searchTimer.start();
        adapter.getSearchDialog().setMessage(adapter.getContext().getResources().getString(R.string.msg_stream_url));
        adapter.getSearchDialog().show();

        httpClient.get(adapter.getContext(), url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                searchTimer.cancel();
                adapter.getSearchDialog().dismiss();
                try {
                    // Only the first entry of "result" is used. A missing or empty array throws
                    // JSONException, which is logged, and nothing is played.
                    JSONObject result = response.getJSONArray("result").getJSONObject(0);
                    if (result.has("url")) {
                        RadioStation station = new RadioStation(result.optString("url"));
                        // Descriptive fields come from the search entry passed in; only the
                        // address comes from the lookup reply. optString yields an empty string
                        // for a missing key.
                        station.setEncoding(stationJSON.optString("encoding"));
                        station.setGenre(stationJSON.optString("genre"));
                        station.setName(stationJSON.optString("callsign"));
                        station.setLanguage(stationJSON.optString("language"));
                        if (stationJSON.has("imageurl") && !stationJSON.optString("imageurl").equals("")) {
                            station.setImageUrl(stationJSON.optString("imageurl"));
                        }
                        if (listener != null) listener.playRadioStation(station);
                    }
                } catch (JSONException ex) {
                    Log.e(logTag, ex.getMessage());
                }
            }
        });
    }

    /**
     * Same lookup as getStationStreamingURLAndPlay, but it also copies the bitrate, 0 when absent,
     * and hands the station to addFavoriteStation instead of playing it.
     */
    public void getStationStreamingURLAndAddFavorite(final JSONObject stationJSON, final AddFavoriteListener listener, final JSONAdapterRadioTime adapter) {

        String url = getStationStreamURL(stationJSON.optInt("station_id"));
        Log.d(logTag, url);

        if (searchTimer != null) searchTimer.cancel();
        searchTimer = new RadioTimeTimeoutTimer(10 * 1000, 1000, adapter);
        searchTimer.start();
        adapter.getSearchDialog().setMessage(adapter.getContext().getResources().getString(R.string.msg_stream_url));
        adapter.getSearchDialog().show();

        httpClient.get(adapter.getContext(), url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                searchTimer.cancel();
                adapter.getSearchDialog().dismiss();
                try {
                    // Only the first result entry is used; a missing or empty array throws
                    // JSONException, which is logged, and nothing is added.
                    JSONObject result = response.getJSONArray("result").getJSONObject(0);
                    if (result.has("url")) {
                        RadioStation station = new RadioStation(result.optString("url"));
                        station.setEncoding(stationJSON.optString("encoding"));
                        station.setGenre(stationJSON.optString("genre"));
                        station.setName(stationJSON.optString("callsign"));
                        station.setLanguage(stationJSON.optString("language"));
                        station.setBitrate(stationJSON.optInt("bitrate"));

                        if (stationJSON.has("imageurl") && !stationJSON.optString("imageurl").equals("")) {
                            station.setImageUrl(stationJSON.optString("imageurl"));
                        }
                        if (listener != null) listener.addFavoriteStation(station);
                    }
                } catch (JSONException ex) {
                    Log.e(logTag, ex.getMessage());
                }
            }
        });
    }

    public String getStationDetailURL(int stationID) {
        return "";
    }

    public String getStationStreamURL(int stationID) {
        return "";
    }

    public String getStationDetailURLXML(int stationID) {
        return "";
    }


    /**
     * Timeout for one request. It ticks every second only to log, and on finishing abandons the
     * request and empties the list.
     */
    class RadioTimeTimeoutTimer extends CountDownTimer {
        private JSONAdapterRadioTime adapter;

        public RadioTimeTimeoutTimer(long millisInFuture, long countDownInterval, JSONAdapterRadioTime adapter) {
            super(millisInFuture, countDownInterval);
            this.adapter = adapter;
        }

        @Override
        public void onFinish() {
            // Cancels the requests tied to the adapter's context, interrupting running ones, then
            // replaces the client so the next request starts on a fresh one.
            httpClient.cancelRequests(adapter.getContext(), true);
            httpClient = new AsyncHttpClient();
            // Replaces the shown results with an empty array, then a toast tells the user the
            // connection timed out.
            adapter.updateData(new JSONArray(), true); // clear
            Toast.makeText(adapter.getContext(), R.string.connection_timeout, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d("MyCountDownTimer", "Tick");
        }
    }
}
