/*
 * Robolectric tests for the merchant lists opened from the home page's navigation icons. Each
 * entry opens TemplateListActivity titled after the entry, listing that category's merchants. The
 * list loads more rows when scrolled to its end. A row opens the merchant's web page only once
 * signed in. The right-hand button opens a search copy of the list. Adapter counts include one
 * extra item at each end around the merchant rows.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.calneto.wkapp.activity.login.LoginActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.activity.main.TemplateListActivity;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.Test;

/** Job 8: the merchant lists the home page's navigation opens (TemplateListActivity). */
public class MerchantListTest extends AppCase {

    /**
     * Each test sets this before calling open(), which taps inside it.
     */
    MainActivity main;

    /** Taps the home page's navigation entry and waits for the list it opens to load. */
    Activity open(String entry, int rows) {
        tap(main.findViewById(R.id.mIcons), entry);
        Activity list = next(main);
        RecyclerView rv = list.findViewById(R.id.xRecyclerView);
        // The count adds one item before and one after the data rows, so 1 + rows + 1 means at
        // least rows merchants have loaded.
        waitFor(() -> rv.getAdapter().getItemCount() >= 1 + rows + 1);
        return list;
    }

    static String title(Activity list) {
        return ((TextView) list.findViewById(R.id.titleText)).getText().toString();
    }

    @Test
    public void navigationEntriesOpenTheirMerchantLists() {
        main = start(MainActivity.class);
        waitFor(() -> texts(main.findViewById(R.id.mIcons)).contains("法律税务"));
        // Each row is an entry label followed by merchant names its list must show;
        // expected.length - 1 is how many rows open() waits for.
        String[][] lists = {{"培训学习", "华语学堂", "东京日语学校"}, {"留学移民", "启航留学", "枫叶移民"},
                {"机票旅行", "环球机票"}, {"搬家物流", "安心搬家"}, {"法律税务", "华信律师事务所"}};
        for (String[] expected : lists) {
            Activity list = open(expected[0], expected.length - 1);
            assertEquals(TemplateListActivity.class, list.getClass());
            assertEquals(expected[0], title(list));
            for (int i = 1; i < expected.length; i++) {
                assertTrue(texts(list.findViewById(R.id.xRecyclerView)).contains(expected[i]));
            }
            // Finishing the list leaves main in front for the next entry.
            list.finish();
        }
    }

    @Test
    public void listPagesOpensARowBehindLoginAndSearches() {
        // Thirteen copies of the first training merchant, numbered M110 to M122, are added to the
        // server state; the category then holds 15, so it loads 10 first and the other 5 on
        // scrolling.
        JSONArray merchants = server.getState().getJSONObject("merchants").getJSONArray("LanguageTraining");
        for (int i = 0; i < 13; i++) {
            JSONObject m = (JSONObject) merchants.getJSONObject(0).clone();
            m.put("merchantNo", "M" + (110 + i));
            merchants.add(m);
        }
        main = start(MainActivity.class);
        waitFor(() -> texts(main.findViewById(R.id.mIcons)).contains("培训学习"));
        Activity list = open("培训学习", 10);
        RecyclerView rv = list.findViewById(R.id.xRecyclerView);
        assertEquals(1 + 10 + 1, rv.getAdapter().getItemCount());
        // scrolling to the end asks for the next page
        rv.scrollToPosition(10);
        // Reaching position 10 asks for the next page: 10 + 5 rows between header and footer.
        waitFor(() -> rv.getAdapter().getItemCount() == 1 + 15 + 1);

        rv.scrollToPosition(0);
        idle();
        // With the header at adapter position 0, position 2 is the second merchant, whose number
        // is checked below as M102.
        View second = rv.findViewHolderForAdapterPosition(2).itemView;
        second.performClick();
        // While signed out, the tap opens login with a prompt instead of the page.
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("请登录", lastToast());
        login("13800000001");
        second.performClick();
        assertEquals(NoBarWebActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "h5/v2/components/merchantDetail.html", NoBarWebActivity.Companion.getUrl());
        assertEquals("M102", NoBarWebActivity.Companion.getParameter().get("merchantNo"));

        list.findViewById(R.id.mRight).performClick();
        Activity search = next(list);
        assertEquals("搜索培训学习", title(search));
        SearchView searchView = search.findViewById(R.id.searchView);
        searchView.setQuery("东京", true);
        RecyclerView found = search.findViewById(R.id.xRecyclerView);
        waitFor(() -> found.getAdapter().getItemCount() == 1 + 1 + 1);
        assertTrue(texts(found).contains("东京日语学校"));
        // Clearing the query without submitting still brings back the unfiltered first page of 10.
        searchView.setQuery("", false);
        waitFor(() -> found.getAdapter().getItemCount() == 1 + 10 + 1);

        // the next list opened from home is a plain one again
        list = open("留学移民", 2);
        assertEquals("留学移民", title(list));
        // A gone search view is what marks the plain list mode.
        assertEquals(View.GONE, list.findViewById(R.id.searchView).getVisibility());
    }
}
