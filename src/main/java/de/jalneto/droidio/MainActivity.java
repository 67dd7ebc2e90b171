/*
 * Hosts three tab fragments in a ViewPager and links them once all three exist. Favourites and
 * Find send chosen stations to Current, Find sends new favourites to Favourites, and the activity
 * listens to Current and Favourites. Each adapter update ends in joinTabs, which does nothing
 * until every tab reference is set, since pages are created on demand or restored by the fragment
 * manager. A station change brings the Current page to the front, and station or favourite changes
 * refresh the menu. The menu's single add action is enabled only while the current station is not
 * yet stored.
 */
package de.jalneto.droidio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The launcher activity: the Current, Favourites and Find tabs in one pager, all three kept
 * alive, as Find and Favourites hand stations to the others.
 */
public class MainActivity extends AppCompatActivity implements RadioStationChangeListener, FavoritesChangedListener {

    private final String logTag = "MainActivity";
    /**
     * TAB_CURRENT is the pager position of the Current tab, and MENU_ADD_CURRENT is the id of the
     * only menu item.
     */
    private static final int TAB_CURRENT = 0;
    private static final int MENU_ADD_CURRENT = 1;

    private ViewPager pager;
    private TabCurrent tabCurrent;
    private TabFavorite tabFavorite;
    private TabFind tabFind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The order of these titles fixes the page order and count that the adapter below uses.
        final int[] titles = {R.string.tab_current, R.string.tab_favorite, R.string.tab_find};
        pager = (ViewPager) findViewById(R.id.pager);
        // With three titles the limit is 2, so even from the first page the other two pages are
        // created at once, and joinTabs can find all three.
        pager.setOffscreenPageLimit(titles.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public Fragment getItem(int position) {
                // Position 0 is Current, 1 is Favourites and anything else is Find, so the titles
                // above must keep this order.
                return position == TAB_CURRENT ? new TabCurrent() : position == 1 ? new TabFavorite() : new TabFind();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }

            /**
             * Also hands back the tabs that the fragment manager restored after a restart.
             */
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object tab = super.instantiateItem(container, position);
                // Anything that is neither Current nor Favourites is cast to TabFind, so a new
                // page type needs its own branch here.
                if (tab instanceof TabCurrent) tabCurrent = (TabCurrent) tab;
                else if (tab instanceof TabFavorite) tabFavorite = (TabFavorite) tab;
                else tabFind = (TabFind) tab;
                return tab;
            }

            @Override
            public void finishUpdate(ViewGroup container) {
                super.finishUpdate(container);
                // Runs after each batch of page creations and may run several times; joinTabs then
                // sets the same links again.
                joinTabs();
            }
        });
    }

    private void joinTabs() {
        // Until every tab exists there is nothing to link, and a later finishUpdate tries again.
        if (tabCurrent == null || tabFavorite == null || tabFind == null) {
            return;
        }
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        tabCurrent.setRadioStationChangeListener(this);
        tabCurrent.setmFirebaseAnalytics(analytics);
        // Favourites and Find both send the station they pick straight to the Current tab.
        tabFavorite.setRadioStationListener(tabCurrent);
        tabFavorite.setFavoritesChangedListener(this);
        tabFind.setRadioStationListener(tabCurrent);
        // Find's add button stores its result through the Favourites tab.
        tabFind.setAddFavoriteStationListener(tabFavorite);
        tabFind.setmFirebaseAnalytics(analytics);
        // The add item's enabled state depends on both tabs, so the menu is prepared again now
        // that they exist.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD_CURRENT, Menu.NONE, R.string.add_current_favorite)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    /**
     * The add action is offered only while the current station is not a favourite yet.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        CurrentStationDeliverer deliverer = tabCurrent;
        boolean known = deliverer != null && tabFavorite != null;
        // Before the tabs are linked the item stays disabled; afterwards Favourites is asked
        // whether Current's station is already stored.
        menu.findItem(MENU_ADD_CURRENT).setEnabled(known && !tabFavorite.isStationFavorite(deliverer.getCurrentStation()));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ADD_CURRENT) {
            tabFavorite.addCurrent();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void radioStationChanged(RadioStation station) {
        Log.d(logTag, "radioStationChanged(): " + station.getName());
        // Any newly chosen station is shown on the Current page, and the menu is refreshed because
        // the new station may or may not be a favourite.
        pager.setCurrentItem(TAB_CURRENT);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void radioStationStopped() {
        Log.d(logTag, "radioStationStopped()");
    }

    @Override
    public void favoritesChanged() {
        supportInvalidateOptionsMenu();
    }
}
