/*
 * Queries a station directory over HTTP for station searches and stream addresses, reporting
 * through an adapter's search dialog and list. The search helpers each build a tagged query and
 * pass it to search, which sends it to playlist.php and hands the reply's "result" array to the
 * adapter. The two stream lookups call uberstationurl.php for a station_id and build a
 * RadioStation from the first result's url plus the selected search entry, for a play or favorite
 * listener. Every request cancels the previous timeout timer and starts its own. A timer that
 * expires cancels pending requests, replaces the shared client and empties the list.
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

public class UberStationsAPI {

    private final String logTag = "UberStationsAPI";

    /**
     * Shared instance made by the first getInstance call; the Context given then is the one kept,
     * including for reading the base address preference.
     */
    private static UberStationsAPI instance;
    private Context context;
    /**
     * Sent as partner_token on every request URL built in this class.
     */
    private String partnerToken = "YOUR_PARTNER_TOKEN"; // darfm partner token
    /**
     * Default directory address, overridden in the constructor when the stored preference is set.
     */
    private String baseUrl =  "http://api.dar.fm";
    /**
     * Put before every query built by the search helpers below.
     */
    private String queryPrefix = "";
    /**
     * Not final: an expiring timer swaps in a new client, so each request uses whichever client
     * the field holds when it is sent.
     */
    private AsyncHttpClient httpClient;

    /**
     * Holds only the most recently started timer. Each search or lookup cancels the one before it
     * and replaces it, so a response cancels whichever timer was started last.
     */
    private UberStationsTimeoutTimer searchTimer;



    public UberStationsAPI(Context context) {
        this.httpClient = new AsyncHttpClient();
        this.context = context;
        // The directory's address can be set in the app's preferences, e.g. to a local server.
        this.baseUrl = context.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("directoryBaseUrl", baseUrl);
    }

    public static UberStationsAPI getInstance(Context context) {
        if (instance == null) {
            instance = new UberStationsAPI(context);
        }
        return instance;
    }

    public void searchByName(String sStation, JSONAdapterUber adapter) {
        String cleanStation = sStation.replaceAll("[%@#&?]+", " ");
        search(queryPrefix + "@callsign *" + cleanStation + "*", adapter);
    }

    /**
     * Genre and country values are appended as given, without the character cleaning used for
     * names.
     */
    public void searchByGenre(String sGenre, JSONAdapterUber adapter) {
        search(queryPrefix + "@genre " + sGenre, adapter);
    }

    public void searchByCountry(String sCountry, JSONAdapterUber adapter) {
        search(queryPrefix + "@country " + sCountry, adapter);
    }

    public void searchCombined(String sName, String sArtist, String sTitle, String sGenre, String sCountry, JSONAdapterUber adapter) {
        String searchQuery = queryPrefix;
        if (sName.length() > 2) {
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

    public void search(String search, JSONAdapterUber adapter) {
        // The query goes into the URL as built, followed by the partner token, intl=1,
        // callback=json and a page size of 50 results.
        String url = baseUrl + "/playlist.php?q=" + search + "&partner_token=" + this.partnerToken + "&intl=1&callback=json&pagesize=50";
        Log.d(logTag, url);
        adapter.getSearchDialog().setMessage(adapter.getContext().getString(R.string.msg_searching));
        adapter.getSearchDialog().show();
        // Cancels any timer from an earlier search or lookup so it cannot empty this search's
        // results when it expires.
        cancelSearchTimer();
        searchTimer = new UberStationsTimeoutTimer(
                context.getResources().getInteger(R.integer.timeoutSearch),
                1000, adapter);

        searchTimer.start();
        httpClient.get(adapter.getContext(), url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(logTag, response.toString());
                // Stops the timeout before filling the list so the timer cannot empty it
                // afterwards.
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
                // The search has ended, so neither its dialog nor its timeout stays.
                searchTimer.cancel();
                adapter.getSearchDialog().dismiss();
            }
        });
    }

    public void getStationStreamingURLAndPlay(final JSONObject stationJSON, final PlayRadioStationListener listener, final JSONAdapterUber adapter) {

        // optInt gives 0 when the entry has no station_id, and that 0 goes into the lookup URL.
        String url = getStationStreamURL(stationJSON.optInt("station_id"));
        Log.d(logTag, url);
        cancelSearchTimer();
        searchTimer = new UberStationsTimeoutTimer(10*1000, 1000, adapter);
        searchTimer.start();
        adapter.getSearchDialog().setMessage(adapter.getContext().getResources().getString(R.string.msg_stream_url));
        adapter.getSearchDialog().show();

        httpClient.get(adapter.getContext(), url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Ended for every successful reply, before the body is checked, so a reply without
                // a url ends with nothing played and no message beyond the log.
                searchTimer.cancel();
                adapter.getSearchDialog().dismiss();
                try {
                    // Only the first "result" entry is used. A missing or empty array throws
                    // JSONException, which is logged, and nothing plays.
                    JSONObject result = response.getJSONArray("result").getJSONObject(0);
                    if (result.has("url")) {
                        RadioStation station = new RadioStation(result.optString("url"));
                        // Descriptive fields come from the search entry passed in; only the
                        // address comes from the lookup reply, and optString gives an empty string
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
     * and hands the station to addFavoriteStation.
     */
    public void getStationStreamingURLAndAddFavorite(final JSONObject stationJSON, final AddFavoriteListener listener, final JSONAdapterUber adapter) {

        String url = getStationStreamURL(stationJSON.optInt("station_id"));
        Log.d(logTag, url);

        cancelSearchTimer();
        searchTimer = new UberStationsTimeoutTimer(10*1000, 1000, adapter);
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

    /**
     * Null-checked because no timer exists before the first request.
     */
    private void cancelSearchTimer() {
        if (searchTimer != null) {
            searchTimer.cancel();
        }
    }

    /**
     * Detail address for one station_id with exact=1 and a JSON callback; getStationDetailURLXML
     * builds the same address without callback=json.
     */
    public String getStationDetailURL(int stationID) {
        return baseUrl + "/darstations.php?station_id="+stationID+"&exact=1&partner_token="+this.partnerToken+"&callback=json";
    }

    /**
     * Address whose JSON reply holds the "result" array from which both stream lookups read the
     * url.
     */
    public String getStationStreamURL(int stationID) {
        return baseUrl + "/uberstationurl.php?station_id="+stationID+"&partner_token="+this.partnerToken+"&callback=json";
    }

    public String getStationDetailURLXML(int stationID) {
        return baseUrl + "/darstations.php?station_id="+stationID+"&exact=1&partner_token="+this.partnerToken;
    }

    /**
     * Timeout for one request. It ticks every second only to log, and on finishing abandons the
     * request and empties the list.
     */
    class UberStationsTimeoutTimer extends CountDownTimer {
        private JSONAdapterUber adapter;
        public UberStationsTimeoutTimer(long millisInFuture, long countDownInterval, JSONAdapterUber adapter) {
            super(millisInFuture, countDownInterval);
            this.adapter = adapter;
        }

        @Override
        public void onFinish() {
            // Cancels the requests tied to the adapter's context, interrupting running ones, then
            // replaces the client so later requests start on a fresh one.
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
