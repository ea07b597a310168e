/*
 * Exercises the hot groups list. Some groups are joined at once after confirming, others through a
 * form that sends a verification note. Tapping a row opens the group's info, and the search mode
 * filters groups by name. The tests check both the dialogs shown and the groups and invites in the
 * test server's state.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import net.calneto.wkapp.activity.chat.GroupInfoActivity;
import net.calneto.wkapp.activity.chat.HotGroupActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HotGroupTest extends AppCase {

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The list row showing this text. */
    private static View row(ViewGroup rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(text)) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(rv));
    }

    private JSONObject group(String no) {
        return server.getState().getJSONObject("groups").getJSONObject(no);
    }

    @Test
    public void groupsAreJoinedDirectlyOrWithAVerification() {
        login("13800000004");
        HotGroupActivity.Companion.setSearch(false);
        Activity list = start(HotGroupActivity.class);
        ViewGroup rv = list.findViewById(R.id.xRecyclerView);
        waitFor(() -> texts(rv).contains("北京法律咨询群"));
        // This row's join button is hidden.
        assertEquals(View.GONE, row(rv, "成都华人交流群").findViewById(R.id.mRight).getVisibility());
        tap(row(rv, "北京法律咨询群"), "加入");
        // Direct joining needs one confirmation, and then the server adds the user's number to the
        // members.
        tap(dialog(), "确定");
        waitFor(() -> shown(dialog(), "邀请成功") != null);
        assertTrue(group("20003").getJSONArray("members").contains("10004"));

        tap(row(rv, "成都留学生群"), "加入");
        // This group asks for verification, so its join opens a form screen instead.
        Activity verify = next(list);
        ((EditText) verify.findViewById(R.id.groupText)).setText("川大 陈静");
        tap(verify.getWindow().getDecorView(), "发送");
        waitFor(() -> shown(dialog(), "OK，我知道了！") != null);
        assertEquals("川大 陈静", server.getState().getJSONArray("groupInvites").getJSONObject(0).getString("verifyInfo"));
        tap(dialog(), "OK，我知道了！");
        // Acknowledging the success dialog also closes the form.
        assertTrue(verify.isFinishing());

        tap(rv, "成都留学生群");
        Activity info = next(list);
        assertEquals("20002", GroupInfoActivity.Companion.getId());
        waitFor(() -> texts(info.getWindow().getDecorView()).contains("成都留学生群"));
    }

    @Test
    public void theSearchModeFindsGroupsByName() {
        login("13800000004");
        HotGroupActivity.Companion.setSearch(false);
        Activity list = start(HotGroupActivity.class);
        list.findViewById(R.id.mRight).performClick();
        Activity search = next(list);
        assertEquals("搜索", ((TextView) search.findViewById(R.id.titleText)).getText().toString());
        SearchView query = search.findViewById(R.id.searchView);
        // In search mode the search box's container is shown.
        assertEquals(View.VISIBLE, ((View) query.getParent()).getVisibility());
        ViewGroup rows = search.findViewById(R.id.xRecyclerView);
        waitFor(() -> texts(rows).contains("成都华人交流群"));
        query.setQuery("留学", true);
        waitFor(() -> texts(rows).contains("成都留学生群") && !texts(rows).contains("成都华人交流群"));
    }
}
