/*
 * Exercises the city people screens against the test server: opening a person's details from the
 * list, searching the list by name, adding a person as a friend for a price in peaches, and which
 * profiles show no add button. Each test logs in, starts a screen and then waits until server data
 * reaches its views before acting, because responses arrive after the start. Dialog steps always
 * act on the most recently shown dialog, so each tap reaches whichever dialog the step before it
 * opened.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import net.calneto.wkapp.activity.main.CityPeopleDetailsActivity;
import net.calneto.wkapp.activity.main.CityPeopleListActivity;
import net.calneto.wkapp.activity.mine.RechargeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class CityPeopleTest extends AppCase {

    /**
     * Root view of the latest dialog. Confirmation, success and recharge prompts replace one
     * another, so this is read again at each step.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The city's people list, then the details of the one with this name. */
    private Activity details(String name) {
        // The search flag sits on the companion object and outlives the screen, so it is set to
        // browse mode before every start.
        CityPeopleListActivity.Companion.setSearch(false);
        Activity list = start(CityPeopleListActivity.class);
        View rv = list.findViewById(R.id.xRecyclerView);
        // Tapping a name before the server's list is rendered would find no row, so the list must
        // show the name first.
        waitFor(() -> texts(rv).contains(name));
        tap(rv, name);
        Activity details = next(list);
        waitFor(() -> texts(details.findViewById(R.id.userName)).contains(name));
        return details;
    }

    @Test
    public void addingAPersonPaysHisWorthInPeachesOnce() {
        login("13800000004");
        server.addBalance("10004", 30);
        Activity details = details("李明");
        // The first six texts of the profile block, in order: name, place of residence, the tags
        // and the bio.
        assertEquals(Arrays.asList("李明", "现居 成都市武侯区", "商会", "创业", "美食", "在成都生活十年，乐于帮助新来的朋友。"),
                texts((View) details.findViewById(R.id.userName).getParent()).subList(0, 6));
        // The person's price. With 30 added to the balance, paying these 10 leaves the 20 checked
        // at the end.
        assertEquals("10", ((TextView) details.findViewById(R.id.coinTxt)).getText().toString());
        details.findViewById(R.id.bottomBtn).performClick();
        assertTrue(texts(dialog()).contains("10"));
        tap(dialog(), "确认添加");
        waitFor(() -> shown(dialog(), "申请成功,请耐心等待") != null);
        tap(dialog(), "确定");
        waitFor(() -> details.findViewById(R.id.bottomBtn).getVisibility() == View.GONE);
        // Worked through: a balance of 30 minus the price of 10 leaves 20 for the logged-in user,
        // and the person added ends at 110.
        assertEquals(20, server.getState().getJSONObject("users").getJSONObject("10004").getIntValue("accountAmount"));
        assertEquals(110, server.getState().getJSONObject("users").getJSONObject("10001").getIntValue("accountAmount"));
    }

    @Test
    public void searchFiltersByNameAndAClearedQueryListsAllAgain() {
        login("13800000004");
        CityPeopleListActivity.Companion.setSearch(false);
        Activity list = start(CityPeopleListActivity.class);
        list.findViewById(R.id.mRight).performClick();
        Activity search = next(list);
        // Opened from the list's right button, the search screen hides its own search button.
        assertEquals(View.GONE, search.findViewById(R.id.mSearchRight).getVisibility());
        SearchView searchView = search.findViewById(R.id.searchView);
        View rv = search.findViewById(R.id.xRecyclerView);
        waitFor(() -> texts(rv).contains("李明"));
        // Submitting the query filters by name. A query matching nobody leaves a toast instead of
        // rows.
        searchView.setQuery("王", true);
        waitFor(() -> !texts(rv).contains("李明"));
        assertTrue(texts(rv).contains("王芳"));
        searchView.setQuery("赵", true);
        waitFor(() -> "没有相关数据".equals(lastToast()));
        // The cleared query is not submitted, yet the full list returns, so clearing the text
        // alone reloads it.
        searchView.setQuery("", false);
        waitFor(() -> texts(rv).containsAll(Arrays.asList("李明", "王芳")));
        assertTrue(!texts(rv).contains("张伟"));
        tap(rv, "王芳");
        // The row tap stores the person's number on the details screen's companion before that
        // screen opens.
        assertEquals("10002", CityPeopleDetailsActivity.Companion.getId());
    }

    private Activity detailsOf(String userNo) {
        // The details screen reads its person from the companion id, so the id must be set before
        // start. The wait ends once the loaded data holds user_no.
        CityPeopleDetailsActivity.Companion.setId(userNo);
        Activity details = start(CityPeopleDetailsActivity.class);
        waitFor(() -> ((CityPeopleDetailsActivity) details).getData().containsKey("user_no"));
        return details;
    }

    @Test
    public void shortOfPeachesOffersARechargeAndAFreePersonIsOnlyConfirmed() {
        login("13800000004");
        Activity details = detailsOf("10001");
        details.findViewById(R.id.bottomBtn).performClick();
        tap(dialog(), "确认添加");
        // This person costs more than the logged-in user holds, so confirming leads to a recharge
        // prompt, and accepting it starts the recharge screen.
        assertTrue(texts(dialog()).contains("蟠桃不足，是否充值?"));
        tap(dialog(), "确定");
        assertEquals(RechargeActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        details = detailsOf("10002");
        // An empty coin text marks a free person, so the dialog only asks whether to add them, and
        // no recharge is involved.
        assertEquals("", ((TextView) details.findViewById(R.id.coinTxt)).getText().toString());
        details.findViewById(R.id.bottomBtn).performClick();
        tap(dialog(), "确认添加");
        assertTrue(texts(dialog()).contains("是否加为好友"));
        tap(dialog(), "确定");
        waitFor(() -> shown(dialog(), "申请成功,请耐心等待") != null);
    }

    @Test
    public void ownAndFriendsProfilesHaveNoAddButton() {
        login("13800000001");
        // For this user, one of these is their own profile and the other a friend's, and neither
        // offers the add button.
        assertEquals(View.GONE, detailsOf("10001").findViewById(R.id.bottomBtn).getVisibility());
        assertEquals(View.GONE, detailsOf("10002").findViewById(R.id.bottomBtn).getVisibility());
    }
}
