/*
 * Drives group creation from the chat index: the group-chat tab, then 建群, which first asks for a
 * city through SelectCityActivity and then shows NewGroupActivity. On that screen it checks when
 * submitting is allowed, picks a head image, turns the join switch on and submits. It then checks
 * the opened chat and the record that group() returns for the chat's id. Finally, a second sign-in
 * ends the session, and a new head pick is expected to show the expired-login toast and keep the
 * earlier head.
 */
package net.calneto.wkapp.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.suke.widget.SwitchButton;

import net.calneto.wkapp.R;
import net.calneto.wkapp.activity.chat.ChatIndexActivity;
import net.calneto.wkapp.activity.chat.ChatViewActivity;
import net.calneto.wkapp.activity.chat.NewGroupActivity;
import net.calneto.wkapp.activity.main.SelectCityActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

public class NewGroupTest extends GroupCase {

    @Test
    public void aNewGroupWithHeadIsCreatedAndItsChatOpens() throws Exception {
        login("13800000001");
        ChatIndexActivity host = start(ChatIndexActivity.class);
        find(host.getWindow().getDecorView(), "群聊").performClick();
        find(host.getWindow().getDecorView(), "建群").performClick();
        ShadowActivity.IntentForResult city = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(SelectCityActivity.class.getName(), city.intent.getComponent().getClassName());
        // The city request is answered with an OK result carrying the "data" extra; the next
        // assertion expects this to lead the host to NewGroupActivity.
        shadowOf(host).receiveResult(city.intent, Activity.RESULT_OK, new Intent().putExtra("data", "成都市"));
        Activity a = next(host);
        assertEquals(NewGroupActivity.class, a.getClass());

        View submit = a.findViewById(R.id.btnSubmit);
        EditText name = a.findViewById(R.id.groupName);
        EditText notice = a.findViewById(R.id.groupNotice);
        // Submit is enabled only while both name and notice hold text; clearing the name disables
        // it again.
        assertFalse(submit.isEnabled());
        name.setText("留学交流");
        assertFalse(submit.isEnabled());
        notice.setText("欢迎加入");
        assertTrue(submit.isEnabled());
        name.setText("");
        assertFalse(submit.isEnabled());
        name.setText("留学交流");
        assertTrue(submit.isEnabled());

        a.findViewById(R.id.groupHeader).performClick();
        idle();
        pickImage(a);
        // The uploaded head's URL is read from a private field by reflection, so renaming that
        // field makes getDeclaredField throw and the test fail.
        Field head = NewGroupActivity.class.getDeclaredField("groupHeaderUrl");
        head.setAccessible(true);
        // The upload finishes asynchronously, so the test polls until the field is set.
        waitFor(() -> get(head, a) != null);
        SwitchButton joinMark = a.findViewById(R.id.mSwitchButton);
        joinMark.setChecked(true);
        waitFor(joinMark::isChecked);  // the switch turns when its animation ends
        submit.performClick();
        // the gallery's start stays on the list of started activities under the chat's
        waitFor(() -> shadowOf(a).peekNextStartedActivity().getComponent() != null);

        Activity chat = next(a);
        assertEquals(ChatViewActivity.class, chat.getClass());
        assertEquals("留学交流", ((TextView) chat.findViewById(R.id.titleText)).getText().toString());
        // The chat's userId extra is the new group's id; the notice is stored under groupNode.
        JSONObject g = group(chat.getIntent().getStringExtra("userId"));
        assertEquals("欢迎加入", g.get("groupNode"));
        assertEquals("成都市", g.get("cityName"));
        assertEquals(true, g.get("joinMark"));
        assertEquals(get(head, a), g.get("groupHead"));
        // The head URL lies under the server's files/ path, and the chat receives the same URL.
        assertTrue(g.getString("groupHead").startsWith(server.getBaseUrl() + "files/"));
        assertEquals(g.getString("groupHead"), chat.getIntent().getStringExtra("groupHead"));

        // a failed upload (the session ended elsewhere) is shown and keeps the head
        server.signIn("0086", "13800000001");
        a.findViewById(R.id.groupHeader).performClick();
        idle();
        pickImage(a);
        waitFor(() -> "登录已失效，请重新登录".equals(lastToast()));
        // After the failed upload, the field still holds the first head's URL.
        assertEquals(g.getString("groupHead"), get(head, a));
    }

    /**
     * Field.get throws the checked IllegalAccessException, so it is rethrown as an AssertionError
     * and the lambdas can call get without a try block.
     */
    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
