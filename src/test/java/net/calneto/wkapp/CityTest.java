/*
 * Exercises picking a city. The home page's city label opens the picker, which offers city lists,
 * a search screen and a row for the city the device's location resolves to. A pick closes the
 * picker, and the home label, the tab label and the logged-in user's stored city all follow it.
 * home() must run first in every test: it fakes a GPS fix before logging in and starting the home
 * screen, and selectCity and homeShows read the screen it stores. The other cases cover a place
 * with no city, a picker torn down while locating, and the new-group path, where the pick goes to
 * the new group and leaves home unchanged.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.calneto.wkapp.activity.chat.NewGroupActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.activity.main.SelectCityActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import top.valravia.library.utils.LocationUtil;

/** Job 7: picking a city (SelectCityActivity, its search screen and location row). */
public class CityTest extends AppCase {

    /**
     * Set by home(), and read by every helper after it.
     */
    MainActivity main;
    /**
     * Parent of the icon list: the header that also holds the city people and hot groups, whose
     * texts change with the city.
     */
    View header;

    /** Location granted and a fix at the given place; the home page of user 10001 shown. */
    void home(double lat, double log) {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow lets the test enable GPS and plant the last known fix that the app
        // reads when it locates.
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(log);
        fix.setTime(System.currentTimeMillis());
        manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        login("13800000001");
        main = start(MainActivity.class);
        header = (View) main.findViewById(R.id.mIcons).getParent();
        waitFor(() -> texts(header).contains("李明"));
    }

    /** Taps the home page's city and waits for the city lists and the location row. */
    Activity selectCity(String located) {
        // The label shows the logged-in user's current city, so the tap is found by that text.
        tap(main.findViewById(R.id.cityName), user().cityName);
        Activity select = next(main);
        // The city lists and the location row load separately. Waiting on a foreign city entry and
        // on the expected located name covers both.
        waitFor(() -> shown(select.getWindow().getDecorView(), "纽约") != null
                && located.equals(((TextView) select.findViewById(R.id.mlLocation)).getText().toString()));
        return select;
    }

    void homeShows(String city) {
        assertEquals(city, ((TextView) main.findViewById(R.id.cityName)).getText().toString());
        assertEquals(city, ((TextView) main.findViewById(R.id.tab1_text)).getText().toString());
        // The stored user city changes too, so the pick outlasts the screens.
        assertEquals(city, user().cityName);
    }

    @Test
    public void changeModePicksFromTheListsAndHomeFollows() {
        // These coordinates resolve to the city that selectCity expects in the location row.
        home(30.66, 104.06);
        Activity select = selectCity("成都市");
        View screen = select.getWindow().getDecorView();
        assertEquals("切换城市", ((TextView) select.findViewById(R.id.titleText)).getText().toString());
        tap(screen, "国内城市");
        tap(screen, "北京市");
        assertTrue(select.isFinishing());
        homeShows("北京市");
        // The header reloads for the new city: a person from there appears and the old city's
        // person is gone.
        waitFor(() -> texts(header).contains("张伟"));
        assertTrue(texts(header).contains("北京法律咨询群"));
        assertFalse(texts(header).contains("李明"));
    }

    @Test
    public void locationRowAndSearchPickTheirCity() {
        home(40.7, -74.0);
        Activity select = selectCity("纽约");
        select.findViewById(R.id.mlLocation).performClick();
        // Lets the pick made from the location row finish before the home page is checked.
        idle();
        homeShows("纽约");
        RecyclerView circles = main.findViewById(R.id.xRecyclerView);
        // nothing in this city: no circles, and the people and group sections are hidden
        waitFor(() -> main.findViewById(R.id.mCityPeopleLayout).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.mHotGroupLayout).getVisibility());
        // Worked: the count is 2 leading rows + 0 circles + 1 trailing row = 3.
        assertEquals(3, circles.getAdapter().getItemCount());

        select = selectCity("纽约");
        tap(select.getWindow().getDecorView(), "搜索城市");
        Activity search = next(select);
        ((EditText) search.findViewById(R.id.mSearchText)).setText("温哥");
        waitFor(() -> shown(search.findViewById(R.id.mRecyclerView), "温哥华") != null);
        tap(search.findViewById(R.id.mRecyclerView), "温哥华");
        // A pick from search closes both the search screen and the picker under it.
        assertTrue(search.isFinishing() && select.isFinishing());
        homeShows("温哥华");
    }

    @Test
    public void aPlaceWithoutACityHidesTheLocationRowAndALeftScreenLetsGoOfLocation() {
        // the map service names no city for this place
        server.getState().getJSONArray("inlandcity").getJSONObject(4).put("cityName", "");
        home(30.66, 104.06);
        // Built directly with a controller so that the test can drive the picker through to
        // destroy.
        ActivityController<SelectCityActivity> c = Robolectric.buildActivity(SelectCityActivity.class).setup();
        waitFor(() -> ((View) c.get().findViewById(R.id.mlLocation).getParent()).getVisibility() == View.GONE);
        c.pause().stop().destroy();
        // Leaving the screen must clear the listener held by the shared LocationUtil instance.
        assertNull(LocationUtil.getInstance().getLocationListener());
    }

    @Test
    public void newGroupTakesThePickedCityAndLeavesHome() {
        home(30.66, 104.06);
        // Closed without a pick, so home keeps its city for the final check.
        selectCity("成都市").finish();
        main.findViewById(R.id.addBtn).performClick();
        idle();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "我要建群");
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The request code the home screen uses when it asks for a city on the way to a new group.
        assertEquals(102, request.requestCode);
        // Robolectric does not launch the started screen, so the test starts it from the captured
        // intent.
        Activity select = startIntent(request.intent);
        waitFor(() -> shown(select.getWindow().getDecorView(), "纽约") != null);
        assertEquals("选择城市", ((TextView) select.findViewById(R.id.titleText)).getText().toString());
        tap(select.getWindow().getDecorView(), "国内城市");
        tap(select.getWindow().getDecorView(), "上海市");
        assertTrue(select.isFinishing());
        // The picker's result is handed back by hand. The home screen then opens the new-group
        // screen with the picked city.
        shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals(NewGroupActivity.class, next(main).getClass());
        assertEquals("上海市", NewGroupActivity.Companion.getCityName());
        // Home's city is still the earlier one, since this pick belongs only to the new group.
        homeShows("成都市");
    }
}
