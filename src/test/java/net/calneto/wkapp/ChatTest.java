/*
 * Checks a chat screen end to end: a signed-in user receives a message from a new id, opens a
 * single chat, sends a reply and checks the attributes stored on the sent message, then does the
 * same for a group chat. input() and send() drive the screen as a user would, and the sent message
 * is read back as the last one of its conversation in the chat client. Opening the person page and
 * the group info is checked through the intent each chat screen starts.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;

import net.calneto.wkapp.activity.chat.ChatViewActivity;
import net.calneto.wkapp.activity.chat.GroupInfoActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.Test;

public class ChatTest extends AppCase {

    /**
     * Depth first, returns the first EditText in child order, or null if there is none.
     */
    static EditText input(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = input(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Fails unless the sent text is shown after tapping 发送, then returns the newest message of
     * conversation id.
     */
    static EMMessage send(Activity chat, String id, String text) {
        View screen = chat.getWindow().getDecorView();
        input(screen).setText(text);
        tap(screen, "发送");
        assertTrue(texts(screen).contains(text));
        return EMClient.getInstance().chatManager().getConversation(id).getLastMessage();
    }

    @Test
    public void chatSendsWithBothSidesAndOpensPersonAndGroupInfo() {
        login("13800000001");
        MainActivity main = start(MainActivity.class);
        // A new id per run keeps this conversation apart from those of other tests.
        String id = "u" + System.nanoTime();
        MessagesTest.receive(id, "10001", false, "在吗");
        ChatViewActivity.Companion.newInstanceSingle(main, id, "赵六", "赵六", "http://h/zhao.png");
        Activity chat = next(main);
        View screen = chat.getWindow().getDecorView();
        assertTrue(texts(screen).contains("赵六"));
        assertTrue(texts(screen).contains("在吗"));
        EMMessage sent = send(chat, id, "晚上好");
        // The sender fields come from the user that login signed in.
        assertEquals("10001", sent.getFrom());
        assertEquals("李明", sent.getStringAttribute("nickName", null));
        assertEquals(user().userHead, sent.getStringAttribute("userHead", null));
        assertEquals("赵六", sent.getStringAttribute("otherName", null));
        assertEquals("http://h/zhao.png", sent.getStringAttribute("otherHead", null));
        // A single chat hides the right button; the group chat below uses it.
        assertEquals(View.GONE, chat.findViewById(R.id.rightBtn).getVisibility());

        tap(screen, id);
        // Only the started intent is checked here, so the web screen itself is never created.
        assertEquals(NoBarWebActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertTrue(NoBarWebActivity.Companion.getUrl().endsWith("v2/components/person.html"));
        assertEquals(id, NoBarWebActivity.Companion.getParameter().get("friendUserNo"));

        ChatViewActivity.Companion.newInstanceGroup(main, "g" + id, "测试群", "http://h/g.png");
        Activity group = next(main);
        sent = send(group, "g" + id, "大家好");
        assertEquals(EMMessage.ChatType.GroupChat, sent.getChatType());
        assertEquals("测试群", sent.getStringAttribute("groupName", null));
        assertEquals("http://h/g.png", sent.getStringAttribute("groupHead", null));
        // Clicked directly through its id rather than found by its text.
        group.findViewById(R.id.rightBtn).performClick();
        assertEquals(GroupInfoActivity.class.getName(), shadowOf(group).getNextStartedActivity().getComponent().getClassName());
        assertEquals("g" + id, GroupInfoActivity.Companion.getId());
    }
}
