/*
 * Robolectric tests for signing in by phone. The login screen sends a code through the test server
 * and opens the code screen, and the code typed digit by digit signs the user in and opens main. A
 * wrong code keeps the screen while the resend button counts down and restarts. The country picker
 * changes the dial code and the number rule, and the agreement link opens a web page. Tests read
 * the code the server recorded and poll with waitFor, because the results arrive later than the
 * clicks.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;

import net.calneto.wkapp.activity.login.ChooseCountryActivity;
import net.calneto.wkapp.activity.login.LoginActivity;
import net.calneto.wkapp.activity.login.LoginCodeActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.bean.UserBean;
import net.calneto.wkapp.common.FunctionKt;
import net.calneto.wkapp.webview.BarWebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class LoginTest extends AppCase {

    private static final String PHONE = "13800000001";

    /** Types the phone number on the login screen, sends the code and opens the code screen. */
    private Activity sendCode(LoginActivity login) {
        ((EditText) login.findViewById(R.id.mPhone)).setText(PHONE);
        login.findViewById(R.id.submitBtn).performClick();
        // The code screen only starts once the send request answers, so the test waits for a
        // started activity before taking it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login);
    }

    /**
     * Puts one digit into each child of the code input, in order; "000000" fills six boxes, so the
     * input needs at least as many children as digits.
     */
    private static void enter(Activity code, String digits) {
        ViewGroup input = code.findViewById(R.id.verificationCodeInput);
        for (int i = 0; i < digits.length(); i++) {
            ((EditText) input.getChildAt(i)).setText(digits.substring(i, i + 1));
        }
    }

    @Test
    public void theServersCodeLogsIn() {
        LoginActivity login = start(LoginActivity.class);
        Activity code = sendCode(login);
        assertEquals(LoginCodeActivity.class, code.getClass());
        assertEquals("验证码已发送", lastToast());
        // The server recorded the code it sent for dial code 0086 and this number, so entering it
        // must succeed.
        enter(code, server.getSentCode("0086", PHONE));
        waitFor(FunctionKt::isLogin);
        assertEquals(MainActivity.class, next(code).getClass());
        assertTrue(login.isFinishing() && code.isFinishing());
        // A fresh UserBean filled by load() must match the in-memory user, showing the login was
        // saved and not only held in memory.
        UserBean saved = new UserBean();
        saved.load();
        assertEquals("10001", saved.userNo);
        assertEquals(user().token, saved.token);
        assertEquals("10001", EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void wrongCodeStaysAndResendRestartsTheCountdown() {
        Activity code = sendCode(start(LoginActivity.class));
        String sent = server.getSentCode("0086", PHONE);
        Button resend = code.findViewById(R.id.submitBtn);
        // Right after sending, resend stays disabled while the countdown runs.
        assertFalse(resend.isEnabled());
        // Picks a code that cannot match the sent one: "000000", unless that was the one sent,
        // then "111111".
        enter(code, sent.equals("000000") ? "111111" : "000000");
        waitFor(() -> "验证码错误，请重新输入".equals(lastToast()));
        assertFalse(FunctionKt.isLogin());
        assertFalse(code.isFinishing());

        // Advancing the main looper 61 seconds carries the 60-second countdown past its end, which
        // re-enables the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(resend.isEnabled());
        assertEquals("重新发送", resend.getText().toString());
        resend.performClick();
        waitFor(() -> !resend.isEnabled());
        // A resend restarts the count at 60.
        assertEquals("60秒后重新获取", resend.getText().toString());
        assertNotEquals(null, server.getSentCode("0086", PHONE));
    }

    @Test
    public void countryListGivesTheCodeAndTheNumberRuleFollowsIt() {
        LoginActivity login = start(LoginActivity.class);
        EditText phone = login.findViewById(R.id.mPhone);
        View submit = login.findViewById(R.id.submitBtn);
        // Under the default +86 rule, ten digits leave submit disabled and eleven enable it.
        phone.setText("1380000000");
        assertFalse(submit.isEnabled());
        phone.setText(PHONE);
        assertTrue(submit.isEnabled());

        login.findViewById(R.id.mCode).performClick();
        // The country screen is started for a result, so the request is kept to hand its answer
        // back later.
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        Activity choose = startIntent(pick.intent);
        assertEquals(ChooseCountryActivity.class, choose.getClass());
        ViewGroup list = choose.findViewById(R.id.xRecyclerView);
        // layout() gives the list a size so the RecyclerView creates rows; more than one child
        // means data arrived beyond the refresh header.
        waitFor(() -> layout(list).getChildCount() > 1);
        // prioritised countries first under "#", then one header per letter
        assertEquals("[下拉刷新, #, 中国, +86, 美国, +1, A, 澳大利亚, +61, H, 韩国, +82]",
                texts(list).subList(0, 12).toString());
        // the index bar (#, A, H, J, R, X, Y): touching "A" brings its group to the top
        View bar = choose.findViewById(R.id.quickindexbar);
        // The index bar needs a size to map touches to letters: with seven letters over 700 px,
        // y=150 falls in the second band, "A", which the next check confirms.
        bar.layout(0, 0, 30, 700);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 150, 0));
        assertEquals("[A, 澳大利亚, +61]", texts(layout(list).getChildAt(0)).toString());
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("澳大利亚")) row = list.getChildAt(i);
        }
        row.performClick();
        assertTrue(choose.isFinishing());
        // The picker's result code and intent are passed back to login by hand, as
        // onActivityResult would receive them.
        shadowOf(login).receiveResult(pick.intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        assertEquals("+61", ((TextView) login.findViewById(R.id.mCode)).getText().toString());
        // Under +61, four digits already enable submit, and an empty number disables it.
        phone.setText("0412");
        assertTrue(submit.isEnabled());
        phone.setText("");
        assertFalse(submit.isEnabled());
    }

    /**
     * Measures and lays out the view at exactly 480x400, so a RecyclerView attaches rows that
     * texts() and getChildAt can read.
     */
    private static ViewGroup layout(ViewGroup view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 400);
        return view;
    }

    @Test
    public void agreementOpensItsPage() {
        LoginActivity login = start(LoginActivity.class);
        login.findViewById(R.id.agreement).performClick();
        Activity page = next(login);
        assertEquals(BarWebActivity.class, page.getClass());
        assertTrue(texts(page.getWindow().getDecorView()).contains("平台用户协议"));
        // Only the prefix is compared, since a query may follow the page address.
        assertTrue(((BarWebActivity) page).getWebFragment().getWebView().getUrl()
                .startsWith(server.getBaseUrl() + "h5/v2/agreement/registration.htm"));
    }
}
