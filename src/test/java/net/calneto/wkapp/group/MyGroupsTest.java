/*
 * Tests the "my groups" list, the notices fragment and the two chat host screens against the test
 * server, signing in and changing the server state directly to set up each case. Lists are read
 * through row, which lays a RecyclerView out and returns the row showing a text, and waitFor
 * repeats a check until the screen's reply has arrived. started pops the next activity start
 * recorded on an activity's shadow, so consecutive calls read consecutive starts. call sends
 * requests as other signed-in users, so the app's user finds friend requests and invites waiting.
 */
package net.calneto.wkapp.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import net.calneto.wkapp.R;
import net.calneto.wkapp.activity.chat.ChatGroupActivity;
import net.calneto.wkapp.activity.chat.ChatIndexActivity;
import net.calneto.wkapp.activity.chat.ChatSearchActivity;
import net.calneto.wkapp.activity.chat.ChatViewActivity;
import net.calneto.wkapp.activity.chat.MyGroupActivity;
import net.calneto.wkapp.activity.chat.NewGroupActivity;
import net.calneto.wkapp.activity.message.ContactsActivity;
import net.calneto.wkapp.fragment.chat.ChatNoticeFragment;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class MyGroupsTest extends GroupCase {

    /**
     * getNextStartedActivity removes the start it returns, so each call sees the start after the
     * previous one; it throws if nothing was started.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void myGroupsListOpensChatSearchAndNewGroup() {
        login("13800000001");
        MyGroupActivity a = start(MyGroupActivity.class);
        RecyclerView list = a.findViewById(R.id.xRecyclerView);
        // The list shows only the row of group 20001 for this user; the row of 成都留学生群 is expected
        // to be absent.
        waitFor(() -> row(list, "成都华人交流群") != null);
        View row = row(list, "成都华人交流群");
        assertTrue(texts(row).contains("欢迎在成都的朋友"));
        assertTrue(texts(row).contains("3人"));
        assertNull(row(list, "成都留学生群"));
        assertTrue(a.findViewById(R.id.newGroupView).isShown());

        // The row's content view opens the chat, passing the group number as userId and the group
        // name as title.
        row.findViewById(R.id.ll_content).performClick();
        Activity chat = next(a);
        assertEquals(ChatViewActivity.class, chat.getClass());
        assertEquals("20001", chat.getIntent().getStringExtra("userId"));
        assertEquals("成都华人交流群", chat.getIntent().getStringExtra("title"));
        a.findViewById(R.id.searchLayout).performClick();
        assertEquals(ChatSearchActivity.class.getName(), started(a));
        a.findViewById(R.id.newGroupView).performClick();
        assertEquals(NewGroupActivity.class.getName(), started(a));
    }

    @Test
    public void aRefusedPageEndsThePullSoTheNextPullLoads() {
        login("13800000001");
        MyGroupActivity a = start(MyGroupActivity.class);
        XRecyclerView list = a.findViewById(R.id.xRecyclerView);
        waitFor(() -> row(list, "成都华人交流群") != null);
        // signed in elsewhere: the server refuses this session's page
        server.signIn("0086", "13800000001");
        // With the session refused, the pull must end with the sign-in toast rather than stay
        // running.
        list.refresh();
        waitFor(() -> String.valueOf(lastToast()).contains("登录已失效"));
        login("13800000001");
        // Renaming the group in the server state lets the test tell the next load apart from the
        // old rows.
        group("20001").put("groupName", "成都华人之家");
        list.refresh();
        waitFor(() -> row(list, "成都华人之家") != null);
    }

    @Test
    public void aPlainMemberLeavesAndTheOwnerDissolves() {
        login("13800000004");
        MyGroupActivity a = start(MyGroupActivity.class);
        RecyclerView list = a.findViewById(R.id.xRecyclerView);
        // The wait also requires the new-group entry to be hidden, which it is for this member
        // once the list has loaded.
        waitFor(() -> row(list, "成都华人交流群") != null && !a.findViewById(R.id.newGroupView).isShown());
        row(list, "成都华人交流群").findViewById(R.id.delete).performClick();
        clickDialog("确定");
        waitFor(() -> row(list, "成都华人交流群") == null);
        assertFalse(group("20001").getJSONArray("members").contains("10004"));

        login("13800000001");
        // For the owner the same delete button asks whether to dissolve the group, and confirming
        // removes the group from the server.
        MyGroupActivity b = start(MyGroupActivity.class);
        RecyclerView mine = b.findViewById(R.id.xRecyclerView);
        waitFor(() -> row(mine, "成都华人交流群") != null);
        row(mine, "成都华人交流群").findViewById(R.id.delete).performClick();
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "是否解散群？"));
        clickDialog("确定");
        waitFor(() -> row(mine, "成都华人交流群") == null);
        assertNull(group("20001"));
    }

    @Test
    public void noticesShowReadStateAndAgreeToInvitations() throws Exception {
        // Another user sends 10001 a friend request and another invites 10001 into group 20002,
        // both through their own sessions before the app signs in.
        call(server.signIn("0086", "13800000003"), "v2/friendApi/applyFriend", "friendUserNo", "10001", "verifyInfo", "你好");
        call(server.signIn("0086", "13800000002"), "v2/friendGroupUser/inviteJoin", "groupNo", "20002",
                "userNos", "[{\"userNo\":\"10001\"}]");
        // A link notice with fixed readState and noticeType codes and HTML in its text, added
        // straight to the server state.
        JSONObject link = new JSONObject();
        link.fluentPut("id", "9").fluentPut("userNo", "10001").fluentPut("readState", "10200002").fluentPut("noticeType", "10390004")
                .fluentPut("sendTitle", "活动").fluentPut("sendText", "<b>周末</b>聚会").fluentPut("sendUrl", server.getBaseUrl() + "h5/a.html");
        server.getState().getJSONArray("notices").add(link);
        login("13800000001");
        // No screen of the app shows this fragment; it is put in ChatIndexActivity's container.
        ChatIndexActivity host = start(ChatIndexActivity.class);
        // commitNow attaches the fragment at once, so its list exists when the next line looks it
        // up.
        host.getSupportFragmentManager().beginTransaction()
                .replace(top.valravia.library.R.id.container, new ChatNoticeFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.xRecyclerView);
        waitFor(() -> row(list, "好友申请") != null);
        // The link row shows its text without the HTML tags.
        assertTrue(texts(row(list, "活动")).contains("周末聚会"));
        // The link notice's title is drawn in #CACACA and the new friend request's in #010101;
        // agreeing to the request turns its title to #CACACA.
        assertEquals(Color.parseColor("#CACACA"), color(list, "活动"));
        assertEquals(Color.parseColor("#010101"), color(list, "好友申请"));

        row(list, "好友申请").performClick();
        clickDialog("同意");
        waitFor(() -> color(list, "好友申请") == Color.parseColor("#CACACA"));
        // The second entry of the server's friends list must reach the state 10150002.
        waitFor(() -> "10150002".equals(server.getState().getJSONArray("friends").getJSONObject(1).get("state")));

        row(list, "入群邀请").performClick();
        clickDialog("同意");
        waitFor(() -> group("20002").getJSONArray("members").contains("10001"));

        // The link row opens NoBarWebActivity with the notice's sendUrl.
        row(list, "活动").performClick();
        assertEquals(NoBarWebActivity.class.getName(), started(host));
        assertEquals(server.getBaseUrl() + "h5/a.html", NoBarWebActivity.Companion.getUrl());
    }

    /**
     * Throws if no row shows the title.
     */
    private static int color(RecyclerView list, String title) {
        return ((TextView) row(list, title).findViewById(R.id.title)).getCurrentTextColor();
    }

    @Test
    public void chatIndexAndChatGroupHostTheirPages() {
        login("13800000001");
        // The index screen shows both chat tabs, and its contacts entry starts ContactsActivity.
        ChatIndexActivity index = start(ChatIndexActivity.class);
        assertTrue(texts(index.getWindow().getDecorView()).containsAll(Arrays.asList("私聊", "群聊")));
        find(index.getWindow().getDecorView(), "通讯录").performClick();
        assertEquals(ContactsActivity.class.getName(), started(index));

        // The group host opens on page 1, which lists the groups; the user button moves it to page
        // 0, which lists friends.
        ChatGroupActivity contacts = start(ChatGroupActivity.class);
        ViewPager pager = contacts.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        waitFor(() -> anyRow(pager, "成都华人交流群") != null);
        contacts.findViewById(R.id.user).performClick();
        assertEquals(0, pager.getCurrentItem());
        waitFor(() -> anyRow(pager, "王芳") != null);
    }

    /** A row showing text in any list under root. */
    private static View anyRow(View root, String text) {
        // Stops at the first RecyclerView on each branch and returns its matching row or null, in
        // which case the search goes on with the next sibling. Unlike find it ignores visibility,
        // so it also reaches pager pages that are not on screen.
        if (root instanceof RecyclerView) {
            return row((RecyclerView) root, text);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = anyRow(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
