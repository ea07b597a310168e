/*
 * Robolectric test for the messages tab. Messages are injected through the chat client's
 * receiveMessage. The test then checks the tab badge, the system notice badge, the split into user
 * and group pages, and the chat screen each row opens with its extras. Opening the notices clears
 * them. Fragments are found by type in their managers, not by tag or position.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import net.calneto.wkapp.activity.chat.ChatViewActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.fragment.MessageFragment;
import net.calneto.wkapp.fragment.message.GroupMessageFragment;
import net.calneto.wkapp.fragment.message.UserMessageFragment;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessagesTest extends AppCase {

    /** A message from another user (or in a group) arriving through the chat service. */
    static EMMessage receive(String from, String to, boolean group, String text, String... ext) {
        // A send-type text message gets its sender overwritten with from and is then handed to
        // receiveMessage below as an arriving message.
        EMMessage message = EMMessage.createTxtSendMessage(text, to);
        message.setFrom(from);
        if (group) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        // ext is read as key-value pairs: {"a","b","c","d"} sets a=b and c=d; an odd length throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < ext.length; i += 2) {
            message.setAttribute(ext[i], ext[i + 1]);
        }
        EMClient.getInstance().chatManager().receiveMessage(message);
        // Idling runs the queued main-thread work, so the views reflect the message before this
        // returns.
        idle();
        return message;
    }

    /**
     * Returns the first attached fragment of the given type, or fails the test if there is none.
     */
    static <T extends Fragment> T fragment(FragmentManager manager, Class<T> cls) {
        for (Fragment f : manager.getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    @Test
    public void messagesTabListsChatsUpdatesOnArrivalAndOpensThem() {
        login("13800000001");
        // The controller is kept so the activity can later be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.tab4).performClick();
        idle();
        MessageFragment messages = fragment(main.getSupportFragmentManager(), MessageFragment.class);
        View users = fragment(messages.getChildFragmentManager(), UserMessageFragment.class).getView();
        View groups = fragment(messages.getChildFragmentManager(), GroupMessageFragment.class).getView();
        TextView tabBadge = main.findViewById(R.id.tab4_brage);
        TextView noticeBadge = users.findViewById(R.id.mRed);

        // A nanoTime-based id keeps this run's conversation and texts apart from any left in the
        // chat client's store.
        String id = "u" + System.nanoTime();
        receive(id, "10001", false, "单聊" + id, "nickName", "赵六", "otherName", "李明");
        // A message from sender 10000 raises the notice badge to 1 but is not listed as a chat
        // row, as the checks below require.
        receive("10000", "10001", false, "系统通知" + id);
        assertEquals(View.VISIBLE, tabBadge.getVisibility());
        assertEquals("1", tabBadge.getText().toString());
        assertEquals("1", noticeBadge.getText().toString());
        assertEquals(View.VISIBLE, noticeBadge.getVisibility());
        assertFalse(texts(users).contains("系统通知" + id));
        tap(users, "单聊" + id);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(id, chat.getStringExtra("userId"));

        // The groupName and groupHead attributes give the group row its title, which the chat
        // intent's "title" extra must carry.
        receive("10002", "g" + id, true, "群聊" + id, "groupName", "测试群" + id, "groupHead", "");
        messages.getView().findViewById(R.id.tab2_text).performClick();
        idle();
        assertFalse(texts(groups).contains("单聊" + id));
        tap(groups, "群聊" + id);
        chat = shadowOf(main).getNextStartedActivity();
        assertEquals("g" + id, chat.getStringExtra("userId"));
        assertEquals("测试群" + id, chat.getStringExtra("title"));
        assertTrue(chat.getBooleanExtra("isGroup", false));

        tap(users, "系统通知");
        assertEquals(NoBarWebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(NoBarWebActivity.Companion.getUrl().endsWith("v2/components/system.html"));
        // After the notices page is opened, a pause and resume must hide the notice badge, list
        // the notice text and remove the 10000 conversation from the chat client.
        controller.pause().resume();
        idle();
        assertEquals(View.GONE, noticeBadge.getVisibility());
        assertTrue(texts(users).contains("系统通知" + id));
        assertFalse(tabBadge.getVisibility() == View.VISIBLE);
        assertNull(EMClient.getInstance().chatManager().getConversation("10000"));

        // the home tab takes the page's view away; coming back shows the same two pages
        main.findViewById(R.id.tab1).performClick();
        main.findViewById(R.id.tab4).performClick();
        idle();
        // The rebuilt view still has exactly the two pages, user and group.
        assertEquals(2, ((ViewPager) messages.getView().findViewById(R.id.viewPager)).getAdapter().getCount());
    }
}
