/*
 * Drives the group info screen in Robolectric against the test server, as the owner, a plain
 * member and a visitor, and checks both what the screen shows and the server state that group()
 * reads back. Each test signs in with login first, then open passes the group number through the
 * activity's companion and waits for the first reply to fill the name. cells lays the member grid
 * out and keeps the children that hold an avatar, so tests can click members and the add and
 * delete cells by position. Most clicks start another screen or a dialog, which next and
 * clickDialog then drive.
 */
package net.calneto.wkapp.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.suke.widget.SwitchButton;

import net.calneto.wkapp.R;
import net.calneto.wkapp.activity.chat.AllMembersActivity;
import net.calneto.wkapp.activity.chat.FriendVerificationActivity;
import net.calneto.wkapp.activity.chat.GroupInfoActivity;
import net.calneto.wkapp.activity.chat.InvitingGroupActivity;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoTest extends GroupCase {

    /**
     * The group number travels through the companion rather than an Intent, so it has to be set
     * before the activity is built; the wait on a non-empty name makes every test start from a
     * loaded screen.
     */
    private ActivityController<GroupInfoActivity> open(String groupNo) {
        GroupInfoActivity.Companion.setId(groupNo);
        ActivityController<GroupInfoActivity> c = Robolectric.buildActivity(GroupInfoActivity.class).setup();
        waitFor(() -> text(c.get(), R.id.groupNameText).length() > 0);
        return c;
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Reads only the view's own visibility, not its parents'; the tests that must see whether a
     * whole row is hidden use isShown on the parent instead.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The member grid's cells, in order. */
    private static List<View> cells(Activity a) {
        RecyclerView grid = a.findViewById(R.id.headers);
        // row is called only to measure and lay the grid out so its children exist; its result for
        // the empty text is not used.
        row(grid, "");
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only children with an avatar view count as cells, so the returned list keeps the
            // grid's order of members and action cells.
            if (grid.getChildAt(i).findViewById(R.id.avatar) != null) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    @Test
    public void ownerEditsNameNoticeHeadAndJoinMark() throws Exception {
        login("13800000001");
        ActivityController<GroupInfoActivity> c = open("20001");
        GroupInfoActivity a = c.get();
        assertEquals("成都华人交流群(3)人", text(a, R.id.titleText));
        assertEquals("欢迎在成都的朋友", text(a, R.id.groupNotice));
        assertEquals("解散该群", text(a, R.id.submitBtn));

        ((View) a.findViewById(R.id.groupNameText).getParent()).performClick();
        Activity nameScreen = next(a);
        EditText name = nameScreen.findViewById(R.id.groupNameText);
        assertEquals("成都华人交流群", name.getText().toString());
        name.setText("成都华人群");
        nameScreen.findViewById(R.id.saveBtn).performClick();
        // The test moves on only once the name screen has closed after saving.
        waitFor(nameScreen::isFinishing);

        ((View) a.findViewById(R.id.groupNotice).getParent()).performClick();
        Activity noticeScreen = next(a);
        ((EditText) noticeScreen.findViewById(R.id.groupNoticeText)).setText("周末聚会");
        noticeScreen.findViewById(R.id.rightBtn).performClick();
        waitFor(noticeScreen::isFinishing);

        // The head is captured before the pick so the wait can tell when the upload has replaced
        // it; the new value must point under the server's files path.
        String head = group("20001").getString("groupHead");
        a.findViewById(R.id.groupHeader).performClick();
        // Lets the click show the picture sheet, which pickImage then finds as the latest dialog.
        idle();
        pickImage(a);
        waitFor(() -> !head.equals(group("20001").getString("groupHead")));
        assertTrue(group("20001").getString("groupHead").startsWith(server.getBaseUrl() + "files/"));

        ((SwitchButton) a.findViewById(R.id.mSwitchButton)).setChecked(true);
        waitFor(() -> group("20001").getBooleanValue("joinMark"));

        // Pausing and resuming the screen brings in the new name and notice; the title is expected
        // to read the new name with the same count of 3.
        c.pause().resume();
        waitFor(() -> text(a, R.id.titleText).equals("成都华人群(3)人"));
        assertEquals("周末聚会", text(a, R.id.groupNotice));

        // a failed upload (the session ended elsewhere) is shown and keeps the head
        String kept = group("20001").getString("groupHead");
        // Signing the same number in through the server leaves the app with a session the server
        // refuses, so the next upload fails.
        server.signIn("0086", "13800000001");
        a.findViewById(R.id.groupHeader).performClick();
        idle();
        pickImage(a);
        waitFor(() -> "登录已失效，请重新登录".equals(lastToast()));
        assertEquals(kept, group("20001").getString("groupHead"));
    }

    @Test
    public void aMemberSeesMembersMutesAndLeaves() {
        // A plain member sees four cells, one fewer than the owner's five, and the member's submit
        // text instead of the owner's.
        login("13800000002");
        GroupInfoActivity a = open("20001").get();
        assertEquals(4, cells(a).size());  // three members and the add cell
        assertEquals("退出该群", text(a, R.id.submitBtn));
        assertFalse(shown(a, R.id.groupNameRight));
        assertFalse(shown(a, R.id.editGroupHead));
        // The mute switch's row is visible to a member while the join switch's row is not.
        assertTrue(((View) a.findViewById(R.id.switchView).getParent()).isShown());
        assertFalse(((View) a.findViewById(R.id.mSwitchButton).getParent()).isShown());

        SwitchButton mute = a.findViewById(R.id.switchView);
        mute.setChecked(true);
        // Muting is kept on the device, in the "group" preferences under the group number.
        waitFor(() -> a.getSharedPreferences("group", Context.MODE_PRIVATE).getBoolean("20001", false));
        // unmuting without the chat service: the switch turns back and the group stays muted
        EMClient.getInstance().groupManager().setOffline(true);
        mute.setEnableEffect(false);  // a tap without the animation, so the switch turns at once
        mute.toggle();
        waitFor(mute::isChecked);
        EMClient.getInstance().groupManager().setOffline(false);
        assertTrue(a.getSharedPreferences("group", Context.MODE_PRIVATE).getBoolean("20001", false));

        // Cell 3 is the add cell after the three members; cell 0 is the first member, user 10001,
        // whose profile opens in NoBarWebActivity with friendUserNo set.
        cells(a).get(3).performClick();
        assertEquals(InvitingGroupActivity.class, next(a).getClass());
        cells(a).get(0).performClick();
        assertEquals("10001", NoBarWebActivity.Companion.getParameter().get("friendUserNo"));
        // Reads the start that the member click queued, after next has already taken the invite
        // screen.
        assertEquals(NoBarWebActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ((View) a.findViewById(R.id.allMember).getParent()).performClick();
        Activity all = next(a);
        assertEquals(AllMembersActivity.class, all.getClass());
        // The all-members screen titles itself with the same count of 3; clicking a row there
        // opens that user's profile as the grid does.
        waitFor(() -> text(all, R.id.titleText).equals("全部成员(3)"));
        row(all.findViewById(R.id.xRecyclerView), "陈静").performClick();
        assertEquals("10004", NoBarWebActivity.Companion.getParameter().get("friendUserNo"));

        // Leaving asks for confirmation, closes the screen and removes 10002 from the group's
        // members.
        a.findViewById(R.id.submitBtn).performClick();
        clickDialog("确定");
        waitFor(a::isFinishing);
        assertFalse(group("20001").getJSONArray("members").contains("10002"));
    }

    @Test
    public void aVisitorSeesEightAtMostAndJoins() {
        // Six new users join through the server state, bringing the group to 9 members, while the
        // grid shows only 8 cells.
        for (int i = 0; i < 6; i++) {
            group("20001").getJSONArray("members").add(server.signIn("0086", "1390000000" + i).getString("userNo"));
        }
        login("13800000003");
        GroupInfoActivity a = open("20001").get();
        assertEquals("成都华人交流群(9)人", text(a, R.id.titleText));
        assertEquals(8, cells(a).size());
        // A visitor gets the join text on the submit button and sees neither the mute row nor the
        // all-members row.
        assertEquals("申请加群", text(a, R.id.submitBtn));
        assertFalse(((View) a.findViewById(R.id.switchView).getParent()).isShown());
        assertFalse(((View) a.findViewById(R.id.allMember).getParent()).isShown());

        // After the confirmation the visitor's own number, 10003, is in the member list.
        a.findViewById(R.id.submitBtn).performClick();
        clickDialog("确定");
        waitFor(() -> group("20001").getJSONArray("members").contains("10003"));

        // In group 20002 the same button opens FriendVerificationActivity instead of a dialog.
        GroupInfoActivity b = open("20002").get();
        b.findViewById(R.id.submitBtn).performClick();
        assertEquals(FriendVerificationActivity.class, next(b).getClass());
    }

    @Test
    public void ownerDeletesAMemberButNotHimselfAndInvitesBack() {
        login("13800000001");
        GroupInfoActivity a = open("20001").get();
        List<View> cells = cells(a);
        // Cell 4, the delete cell, opens a list in which the owner checks members to remove.
        assertEquals(5, cells.size());  // three members, add and del
        cells.get(4).performClick();
        Activity del = next(a);
        RecyclerView list = del.findViewById(R.id.xRecyclerView);
        waitFor(() -> row(list, "王芳") != null);
        // Clicking the owner's own row shows a toast and checks nothing, and the confirm button is
        // still hidden.
        row(list, "李明").performClick();
        assertEquals("您是群主,无法删除!", lastToast());
        assertFalse(shown(del, R.id.rightBtn));
        row(list, "王芳").performClick();
        assertTrue(((CheckBox) row(list, "王芳").findViewById(R.id.checkBox)).isChecked());
        assertFalse(((CheckBox) row(list, "李明").findViewById(R.id.checkBox)).isChecked());
        del.findViewById(R.id.rightBtn).performClick();
        clickDialog("确定");
        // The removed row leaves the list, and the server's group keeps 2 members.
        waitFor(() -> row(list, "王芳") == null);
        assertEquals(2, group("20001").getJSONArray("members").size());

        cells(a).get(3).performClick();
        Activity invite = next(a);
        RecyclerView friends = invite.findViewById(R.id.xRecyclerView);
        waitFor(() -> row(friends, "王芳") != null);
        row(friends, "王芳").performClick();
        assertTrue(((CheckBox) row(friends, "王芳").findViewById(R.id.checkBox)).isChecked());
        invite.findViewById(R.id.rightBtn).performClick();
        clickDialog("确定");
        // The invite ends with an acknowledgement dialog; by then the server holds exactly one
        // invite, for user 10002.
        waitFor(() -> shown(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK，我知道了！") != null);
        assertEquals(1, server.getState().getJSONArray("groupInvites").size());
        assertEquals("10002", server.getState().getJSONArray("groupInvites").getJSONObject(0).get("userNo"));
        clickDialog("OK，我知道了！");

        // For the owner the submit button dissolves the group, after which group() finds no entry
        // for it.
        a.findViewById(R.id.submitBtn).performClick();
        clickDialog("确定");
        waitFor(a::isFinishing);
        assertNull(group("20001"));
    }
}
