/*
 * Exercises the home page. The circle list follows the header, whose rows include icons, city
 * people and hot groups, and icon taps route to screens by the icon's name. When logged out, taps
 * lead to login, and circles load page by page. The tall screen qualifier lets a whole first page
 * lay out at once. Each test calls home() first, and it sets the fields that the helpers read.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.calneto.wkapp.activity.chat.GroupInfoActivity;
import net.calneto.wkapp.activity.chat.HotGroupActivity;
import net.calneto.wkapp.activity.login.LoginActivity;
import net.calneto.wkapp.activity.main.CityPeopleDetailsActivity;
import net.calneto.wkapp.activity.main.CityPeopleListActivity;
import net.calneto.wkapp.activity.main.JobHuntingListActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.activity.main.OverseasEntrepreneurshipActivity;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 6: the home page (MainActivity tab 1, MainFragment). */
@Config(qualifiers = "h2000dp")
public class HomeTest extends AppCase {

    /**
     * Set by home() and read by tapped().
     */
    MainActivity main;
    RecyclerView circles;

    /** Opens the home page and waits for its circles (rows after the refresh header and the header view). */
    void home(int rows) {
        main = start(MainActivity.class);
        circles = main.findViewById(R.id.xRecyclerView);
        // The count includes two leading rows and one trailing row; for example, home(2) waits for
        // at least 5 items.
        waitFor(() -> circles.getAdapter().getItemCount() >= 2 + rows + 1);
    }

    static View row(RecyclerView list, int position) {
        // View holders exist only for laid-out positions, so the list scrolls first and idle lets
        // layout run.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the view as a finger would: the nearest view taking clicks; the screen it opened. */
    Intent tapped(View view) {
        // Climbs to the nearest ancestor that has a click listener. The result is the next
        // activity started from the home screen, or null if none was started.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void homeShowsCirclesAndHeaderAndOpensACircle() {
        login("13800000001");
        home(2);
        View header = (View) main.findViewById(R.id.mIcons).getParent();
        assertEquals("[培训学习, 留学移民, 机票旅行, 搬家物流, 海外创业, 法律税务, 招聘求职, 二手交易, 华人资讯, 同城活动, "
                + "同城牛人, 更多, 李明, 成都华人商会 会长, 王芳, 留学顾问, 热门群组, 更多, 成都华人交流群, 成都留学生群]",
                texts(header).toString());
        // nearest first: the home request carries the user's lat/log and city
        assertEquals("[李明, 12, 0m]", texts(row(circles, 2)).toString());
        assertTrue(texts(row(circles, 3)).contains("王芳"));
        Intent intent = tapped(row(circles, 3));
        assertEquals(NoBarWebActivity.class.getName(), intent.getComponent().getClassName());
        // The circle page's URL sits under the test server's base, and the parameters carry the
        // circle's number.
        assertEquals(server.getBaseUrl() + "h5/v2/components/circle.html", NoBarWebActivity.Companion.getUrl());
        assertEquals("40002", NoBarWebActivity.Companion.getParameter().get("circleNo"));
    }

    @Test
    public void iconsRouteByName() {
        login("13800000001");
        home(2);
        RecyclerView icons = main.findViewById(R.id.mIcons);
        // the merchant entries: MerchantListTest
        OverseasEntrepreneurshipActivity.Companion.setSearch(true);
        assertEquals(OverseasEntrepreneurshipActivity.class.getName(), tapped(row(icons, 4)).getComponent().getClassName());
        assertFalse(OverseasEntrepreneurshipActivity.Companion.isSearch());
        JobHuntingListActivity.Companion.setSearch(true);
        assertEquals(JobHuntingListActivity.class.getName(), tapped(row(icons, 6)).getComponent().getClassName());
        assertFalse(JobHuntingListActivity.Companion.isSearch());
        // The used-goods icon opens the web page with its own URL.
        tapped(row(icons, 7));
        assertEquals(server.getBaseUrl() + "h5/v2/components/usedList.html", NoBarWebActivity.Companion.getUrl());
        assertEquals(NoBarWebActivity.class.getName(), tapped(row(icons, 8)).getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "h5/v2/components/news.html", NoBarWebActivity.Companion.getUrl());
    }

    @Test
    public void cityPeopleAndHotGroupsOpenTheirScreens() {
        login("13800000002");
        home(2);
        View header = (View) main.findViewById(R.id.mIcons).getParent();
        assertEquals(CityPeopleDetailsActivity.class.getName(), tapped(shown(header, "王芳")).getComponent().getClassName());
        assertEquals("10002", CityPeopleDetailsActivity.Companion.getId());
        assertEquals(GroupInfoActivity.class.getName(), tapped(shown(header, "成都留学生群")).getComponent().getClassName());
        assertEquals("20002", GroupInfoActivity.Companion.getId());
        // The same reset check applies to the two "more" links.
        CityPeopleListActivity.Companion.setSearch(true);
        HotGroupActivity.Companion.setSearch(true);
        assertEquals(CityPeopleListActivity.class.getName(), tapped(main.findViewById(R.id.moreCityPeople)).getComponent().getClassName());
        assertEquals(HotGroupActivity.class.getName(), tapped(main.findViewById(R.id.moreGroup)).getComponent().getClassName());
        assertFalse(CityPeopleListActivity.Companion.isSearch() || HotGroupActivity.Companion.isSearch());
    }

    @Test
    public void loggedOutTapsGoToLogin() {
        home(2);
        View header = (View) main.findViewById(R.id.mIcons).getParent();
        for (View view : new View[]{row(circles, 2), shown(header, "李明"), shown(header, "成都华人交流群"),
                main.findViewById(R.id.moreCityPeople), main.findViewById(R.id.moreGroup), main.findViewById(R.id.addBtn)}) {
            assertEquals(LoginActivity.class.getName(), tapped(view).getComponent().getClassName());
            assertEquals("请登录", lastToast());
        }
    }

    @Test
    public void circlesPageAndKeepTheirOffsets() {
        JSONArray seeded = server.getState().getJSONArray("circles");
        for (int i = 0; i < 14; i++) {
            // Each clone gets its own number from 5100 to 5113 and a latitude one degree further
            // than the one before.
            JSONObject c = (JSONObject) seeded.getJSONObject(0).clone();
            c.put("circleNo", "5" + (100 + i));
            c.put("lat", String.valueOf(31 + i));
            seeded.add(c);
        }
        login("13800000001");
        // the tall screen shows the whole first page, so the next one is asked for at once
        home(16);
        // Worked: 2 seeded circles and 14 clones make 16, and 2 + 16 + 1 = 19 items.
        assertEquals(2 + 16 + 1, circles.getAdapter().getItemCount());
        // the header lists are filled once per city, not per page
        assertEquals(10, ((RecyclerView) main.findViewById(R.id.mIcons)).getAdapter().getItemCount());
        // Position 17 is the sixteenth circle, the clone numbered 5113.
        tapped(row(circles, 2 + 15));
        assertEquals("5113", NoBarWebActivity.Companion.getParameter().get("circleNo"));
    }
}
