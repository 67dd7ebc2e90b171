/*
 * Builds the station search form, with station name, artist and song fields and genre and country
 * spinners, and runs a combined search through UberStationsAPI. onCreate fills countryCodes, which
 * maps each ISO country's display name to its code, before onCreateView builds the country spinner
 * from its keys. Pressing Enter or the keyboard's search or done action in any text field clicks
 * the search button, so every search goes through that one handler. The handler turns the spinner
 * choices into filters, logs the query to Firebase Analytics when an instance was given, and
 * passes the JSONAdapterUber as the target for the results. The play and add-favorite listeners
 * are handed to that adapter whenever it exists.
 */
package de.jalneto.droidio;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.jalneto.droidio.StationSearch.JSONAdapterUber;
import de.jalneto.droidio.StationSearch.UberStationsAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TabFind extends Fragment {

    private final String TAG = "TabFindUber";
    private EditText stationNameInput;
    private EditText artistInput;
    private EditText songInput;
    private Spinner countrySpinner;
    private Spinner genreSpinner;
    private Button findButton;
    private LinearLayout resultsContainer;

    private PlayRadioStationListener radioStationListener;
    private AddFavoriteListener addFavoriteListener;
    private UberStationsAPI stationsApi;
    private FirebaseAnalytics firebaseAnalytics;
    private JSONAdapterUber stationAdapter;
    /**
     * Keys are country names in the device's default locale, for example "Germany" for "DE" in
     * English, so the spinner shows and the search looks up localized names.
     */
    private HashMap<String, String> countryCodes = new HashMap<>();

    public TabFind() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        stationsApi = UberStationsAPI.getInstance(getContext());
        super.onCreate(savedInstanceState);

        // prepopulate the country codes hash map
        String[] isoCountries = Locale.getISOCountries();
        for (String isoCountry : isoCountries) {
            Locale locale = new Locale("", isoCountry);
            // Two codes with the same display name would share one key, and the later code would
            // replace the earlier one.
            countryCodes.put(locale.getDisplayCountry(), isoCountry.toUpperCase());
         }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_find, container, false);
        final ScrollView scrollview = (ScrollView) view.findViewById(R.id.tab_find_content);

        // let the scroll view take focus before the search input boxes
        scrollview.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollview.setFocusable(true);
        scrollview.setFocusableInTouchMode(true);
        // Touching the scroll view gives it focus, which takes focus away from the text fields.
        // Returning false still lets the touch scroll the view.
        scrollview.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                view.requestFocusFromTouch();
                return false;
            }
        });

        resultsContainer = (LinearLayout)scrollview.findViewById(R.id.tab_find_content_list);

        // used to animate elements insertion inside the linear layout
        LayoutTransition lt = new LayoutTransition();
        lt.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        lt.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        lt.setStartDelay(LayoutTransition.APPEARING, 0);
        lt.setStartDelay(LayoutTransition.DISAPPEARING, 0);
        lt.setDuration(LayoutTransition.DISAPPEARING,0);
        resultsContainer.setLayoutTransition(lt);

        this.genreSpinner = (Spinner) view.findViewById(R.id.input_genre);
        List<String> uberFastFilterGenres = Arrays.asList(getResources().getStringArray(R.array.ubergenre_array));

        List<String> wildList = new ArrayList<>(uberFastFilterGenres);
        // "All genres" goes first, at index 0, which is the entry that clearing selects and that
        // the search treats as no genre filter.
        wildList.add(0, getString(R.string.all_genres));
        final ArrayAdapter<String> genreAdapter = new ArrayAdapter<>(this.getContext(), R.layout.spinner_item);
        genreAdapter.addAll(wildList);
        genreSpinner.setAdapter(genreAdapter);

        this.countrySpinner = (Spinner) view.findViewById(R.id.input_country);
        final ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(this.getContext(), R.layout.spinner_item);
        Object[] objs = countryCodes.keySet().toArray();
        // keySet().toArray() gives Object[], and copyOf turns it into a String[] so the names can
        // be sorted as strings.
        String[] countries = Arrays.copyOf(objs, objs.length, String[].class);
        wildList = new ArrayList<>(Arrays.asList(countries));
        // sort
        Collections.sort(wildList);
        // add first
        wildList.add(0, getString(R.string.all_countries));

        countryAdapter.addAll(wildList);
        countrySpinner.setAdapter(countryAdapter);


        final ListView resultsList = (ListView) view.findViewById(R.id.results_combined_search);
        // The adapter gets the results list and the scroll view and fills the list once a search
        // returns.
        this.stationAdapter = new JSONAdapterUber(getActivity(), getActivity().getLayoutInflater(), resultsList, scrollview);
        this.stationAdapter.setRadioStationListener(this.radioStationListener);
        // Passes on listeners that were set before the view was built; the setters below cover
        // listeners set later.
        this.stationAdapter.setAddFavoriteStationListener(this.addFavoriteListener);

        findButton = (Button) view.findViewById(R.id.find_button);

        Button clearButton = (Button) view.findViewById(R.id.clear_button);

        this.stationNameInput = (EditText) view.findViewById(R.id.input_station_name);
        this.stationNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                // Only key-down starts a search, and key-up is consumed so one Enter press
                // searches once. The keyboard's search action comes without a key event.
                if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // IME_NULL is the action id that a hardware Enter key sends; the other ids
                    // come from the soft keyboard's action button.
                    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        findButton.performClick();
                        handled = true;
                    }
                }
                else if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    // Ignore upstrokes
                    handled = true;
                }

                return handled;
            }
        });

        this.artistInput = (EditText) view.findViewById(R.id.input_current_artist);
        // Same Enter and action handling as the station name field, so a search can start from any
        // field.
        this.artistInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        findButton.performClick();
                        handled = true;
                    }
                }
                else if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    // Ignore upstrokes
                    handled = true;
                }

                return handled;
            }
        });


        this.songInput = (EditText) view.findViewById(R.id.input_current_song);
        // Same Enter and action handling again, for the song field.
        this.songInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        findButton.performClick();
                        handled = true;
                    }
                }
                else if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    // Ignore upstrokes
                    handled = true;
                }

                return handled;
            }
        });

        findButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The keyboard is hidden using the window token of the view that was clicked.
                if (view != null) {
                    // hide soft keyboard
                    InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                String countryCode = "";
                // The spinner's text is compared with the "all countries" string; any other name
                // is looked up, for example "Germany" gives "DE".
                if(!countrySpinner.getSelectedItem().toString().equals(getString(R.string.all_countries))) {
                    countryCode = countryCodes.get(countrySpinner.getSelectedItem().toString());
                }
                String selectedGenre = "";
                // A chosen genre is sent as it is shown; "All genres" becomes an empty filter.
                if(!genreSpinner.getSelectedItem().toString().equals(getString(R.string.all_genres))) {
                    selectedGenre = genreSpinner.getSelectedItem().toString();
                }

                // Analytics are only logged once setmFirebaseAnalytics has been called.
                if (firebaseAnalytics != null) {
                    Bundle params = new Bundle();
                    params.putString("station_name", stationNameInput.getText().toString());
                    params.putString("artist_name", artistInput.getText().toString());
                    params.putString("song_name", songInput.getText().toString());
                    params.putString("genre_name", selectedGenre);
                    params.putString("country_code", countryCode);
                    firebaseAnalytics.logEvent("execute_search", params);
                }

                // Empty genre and country strings mean no filter; the results go to
                // stationAdapter.
                stationsApi.searchCombined(stationNameInput.getText().toString(), artistInput.getText().toString(), songInput.getText().toString(), selectedGenre, countryCode, stationAdapter);
            }
        });

        clearButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {

                stationNameInput.setText("");
                artistInput.setText("");
                songInput.setText("");
                // Index 0 in both spinners is the "all" entry added first in onCreateView.
                countrySpinner.setSelection(0);
                genreSpinner.setSelection(0);
                stationAdapter.clearList();

            }
        });

        return view;
    }

    public void setRadioStationListener(PlayRadioStationListener radioStationListener) {

        this.radioStationListener = radioStationListener;
        if (this.stationAdapter != null) {
            this.stationAdapter.setRadioStationListener(this.radioStationListener);
        }
    }

    public void setAddFavoriteStationListener(AddFavoriteListener listener) {

        this.addFavoriteListener = listener;
        if (this.stationAdapter != null) {
            this.stationAdapter.setAddFavoriteStationListener(this.addFavoriteListener);
        }
    }

    /**
     * Until this is called, searches are run without logging an event.
     */
    public void setmFirebaseAnalytics(FirebaseAnalytics mFirebaseAnalytics) {

        this.firebaseAnalytics = mFirebaseAnalytics;
    }

}
