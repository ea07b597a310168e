/*
 * Robolectric tests for the overseas project list. When signed in, rows show each project's target
 * and completion, and a tap opens the project's page with its business number. The right-hand
 * button opens a search copy whose query filters the rows. When signed out, a tap leads to login.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import net.calneto.wkapp.activity.login.LoginActivity;
import net.calneto.wkapp.activity.main.OverseasEntrepreneurshipActivity;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.Test;

import java.util.Arrays;

public class OverseasTest extends AppCase {

    @Test
    public void projectsShowTheirProgressAndOpenTheirPage() {
        login("13800000004");
        // The search flag lives on the companion and is shared, so each test resets it to get the
        // plain list.
        OverseasEntrepreneurshipActivity.Companion.setSearch(false);
        Activity list = start(OverseasEntrepreneurshipActivity.class);
        ViewGroup rv = list.findViewById(R.id.xRecyclerView);
        waitFor(() -> texts(rv).contains("悉尼跨境电商仓库"));
        assertTrue(texts(rv).containsAll(Arrays.asList("温哥华中餐馆合伙", "目标筹集50万加元", "已完成 60%", "已完成 25%")));
        // Child 0 is the list header, so child 1 is the first project, whose bar must equal its
        // 60% label.
        assertEquals(60, ((ProgressBar) rv.getChildAt(1).findViewById(R.id.completeTargetProgress)).getProgress());
        tap(rv, "悉尼跨境电商仓库");
        assertEquals(NoBarWebActivity.class, next(list).getClass());
        assertEquals("B002", NoBarWebActivity.Companion.getParameter().get("businessNo"));
        // search mode: a new screen whose query filters the list
        list.findViewById(R.id.mRight).performClick();
        Activity search = next(list);
        ViewGroup found = search.findViewById(R.id.xRecyclerView);
        SearchView searchView = search.findViewById(R.id.searchView);
        assertEquals(View.VISIBLE, ((View) searchView.getParent()).getVisibility());
        waitFor(() -> texts(found).contains("悉尼跨境电商仓库"));
        searchView.setQuery("温哥华", true);
        // Waiting for the other project to disappear shows the filter ran, not merely that results
        // arrived.
        waitFor(() -> !texts(found).contains("悉尼跨境电商仓库"));
        tap(found, "温哥华中餐馆合伙");
        assertEquals("B001", NoBarWebActivity.Companion.getParameter().get("businessNo"));
        // Clearing the query without submitting brings the full list back.
        searchView.setQuery("", false);
        waitFor(() -> texts(found).contains("悉尼跨境电商仓库"));
    }

    @Test
    public void aLoggedOutTapGoesToLogin() {
        OverseasEntrepreneurshipActivity.Companion.setSearch(false);
        Activity list = start(OverseasEntrepreneurshipActivity.class);
        View rv = list.findViewById(R.id.xRecyclerView);
        waitFor(() -> texts(rv).contains("悉尼跨境电商仓库"));
        tap(rv, "悉尼跨境电商仓库");
        assertEquals("请登录", lastToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
