/*
 * Exercises the contacts and chat search screens reached from the messages tab. Friends and groups
 * open chats with their ids in the intent extras. Search adds a stranger as a friend with a
 * verification note and opens a group's info. Swipe-row actions delete a friend, leave a group or
 * dissolve it, each after a confirmation. Each test logs in through messagesTab, opens a screen
 * from one of the tab's buttons, and checks both the screen and the test server's state. The
 * server changes are checked against the JSON state it holds.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import net.calneto.wkapp.activity.chat.ChatSearchActivity;
import net.calneto.wkapp.activity.chat.ChatViewActivity;
import net.calneto.wkapp.activity.chat.GroupInfoActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.activity.message.ContactsActivity;
import net.calneto.wkapp.fragment.MessageFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import wellijohn.org.swipevg.ASwipeLayout;

public class ContactsTest extends AppCase {

    /** The messages tab's screen, logged in as the phone's user. */
    private View messagesTab(String phoneNo) {
        login(phoneNo);
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab4).performClick();
        idle();
        return MessagesTest.fragment(main.getSupportFragmentManager(), MessageFragment.class).getView();
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Waits until the screen shows the text. */
    private static void shows(View screen, String text) {
        waitFor(() -> texts(screen).contains(text));
    }

    /** Confirms the latest dialog, which must ask the question. */
    private static void confirm(String question) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains(question));
        tap(dialog, "确定");
    }

    @Test
    public void contactsListFriendsAndGroupsAndOpenTheirChats() {
        Activity contacts = contacts(messagesTab("13800000001"));
        assertEquals(ContactsActivity.class, contacts.getClass());
        shows(screen(contacts), "王芳");
        tap(screen(contacts), "王芳");
        // The intent carries the friend's number and name as extras.
        Intent chat = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("10002", chat.getStringExtra("userId"));
        assertEquals("王芳", chat.getStringExtra("title"));

        tap(screen(contacts), "群组");
        shows(screen(contacts), "成都华人交流群");
        tap(screen(contacts), "成都华人交流群");
        chat = shadowOf(contacts).getNextStartedActivity();
        // Group chats reuse the userId extra for the group number and set isGroup.
        assertEquals("20001", chat.getStringExtra("userId"));
        assertEquals("成都华人交流群", chat.getStringExtra("title"));
        assertTrue(chat.getBooleanExtra("isGroup", false));
    }

    @Test
    public void searchAddsAFriendWithVerificationAndOpensAGroup() {
        View tab = messagesTab("13800000001");
        tab.findViewById(R.id.ibBack).performClick();
        // The tab's context is the main activity, which is the screen that starts the search.
        Activity search = next((Activity) tab.getContext());
        assertEquals(ChatSearchActivity.class, search.getClass());
        SearchView query = search.findViewById(R.id.searchView);
        query.setQuery("王芳", true);
        waitFor(() -> texts(screen(search)).contains("王芳") && !texts(screen(search)).contains("陈静"));
        // An existing friend gets no add-friend button.
        assertFalse(texts(screen(search)).contains("加好友"));
        query.setQuery("陈静", true);
        waitFor(() -> texts(screen(search)).contains("陈静") && !texts(screen(search)).contains("王芳"));
        tap(screen(search), "加好友");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The verification note typed here is saved with the friend request on the server.
        ChatTest.input(dialog).setText("我是李明");
        tap(dialog, "确定");
        waitFor(() -> server.getState().getJSONArray("friends").toJSONString().contains("我是李明"));
        // The new request follows the one seeded at index 0, and its friendNo is the searched
        // user's number.
        assertEquals("10004", server.getState().getJSONArray("friends").getJSONObject(1).getString("friendNo"));

        query.setQuery("查无此人", true);
        waitFor(() -> "没有搜到相关用户".equals(lastToast()));
        // A search with no result also clears the earlier results.
        assertFalse(texts(screen(search)).contains("陈静"));

        tap(screen(search), "找群");
        // the group page searches the query standing in the box first
        waitFor(() -> "没有搜到相关群".equals(lastToast()));
        query.setQuery("留学", true);
        waitFor(() -> texts(screen(search)).contains("成都留学生群") && !texts(screen(search)).contains("成都华人交流群"));
        tap(screen(search), "成都留学生群");
        assertEquals(GroupInfoActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // The group's number is stored on the info screen's companion.
        assertEquals("20002", GroupInfoActivity.Companion.getId());
    }

    /** The swipe row that shows the text. */
    private static View row(View screen, String text) {
        View view = shown(screen, text);
        // Climbs from the matched text up to its swipe row. The text must sit inside one, or the
        // climb leaves the view tree and the cast fails.
        while (!(view instanceof ASwipeLayout)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private Activity contacts(View tab) {
        tab.findViewById(R.id.mRight).performClick();
        return next((Activity) tab.getContext());
    }

    @Test
    public void deletingAFriendAsksFirstThenNoFriendsShowsThePlaceholder() {
        View tab = messagesTab("13800000001");
        Activity contacts = contacts(tab);
        shows(screen(contacts), "王芳");
        // The row's delete action is tapped without swiping it open first.
        tap(row(screen(contacts), "王芳"), "删除");
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).contains("是否删除该好友？"));
        // Cancelling first shows that nothing is deleted and that the row can ask again.
        tap(dialog, "取消");
        tap(row(screen(contacts), "王芳"), "删除");
        confirm("是否删除该好友？");
        waitFor(() -> !texts(screen(contacts)).contains("王芳"));
        // The server's whole friends array ends empty.
        assertTrue(server.getState().getJSONArray("friends").isEmpty());
        // A fresh contacts screen loads from the server and shows the placeholder.
        Activity again = contacts(tab);
        waitFor(() -> again.findViewById(R.id.no_friend).getVisibility() == View.VISIBLE);
    }

    @Test
    public void myGroupsLeaveAsMemberAndDissolveAsOwner() {
        Activity contacts = contacts(messagesTab("13800000002"));
        tap(screen(contacts), "群组");
        shows(screen(contacts), "成都华人交流群");
        // The same leave button asks whether to leave a group the user only belongs to, and
        // whether to dissolve one they own.
        tap(row(screen(contacts), "成都华人交流群"), "退出");
        confirm("是否退出该群？");
        waitFor(() -> !texts(screen(contacts)).contains("成都华人交流群"));
        JSONObject groups = server.getState().getJSONObject("groups");
        // Leaving removes just this user from the members.
        assertFalse(groups.getJSONObject("20001").getJSONArray("members").contains("10002"));
        tap(row(screen(contacts), "成都留学生群"), "退出");
        confirm("是否解散群？");
        waitFor(() -> !texts(screen(contacts)).contains("成都留学生群"));
        // Dissolving removes the whole group.
        assertFalse(groups.containsKey("20002"));
    }
}
