/*
 * Checks what the app does when the server reports that the session was replaced by a newer
 * sign-in. The local session is cleared, one toast is shown and the login screen starts once, even
 * when two requests return with the stale token.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import net.calneto.wkapp.activity.login.LoginActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.common.FunctionKt;
import net.calneto.wkapp.config.Config;
import net.calneto.wkapp.http.ResultCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

import kotlin.Unit;
import top.valravia.library.manager.HttpManager;

public class SessionTest extends AppCase {

    @Test
    public void anExpiredSessionLogsOutAndReturnsToLogin() {
        login("13800000002");
        server.signIn("0086", "13800000002"); // signed in elsewhere: the app's token is stale
        Activity main = startIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Advances the main looper clock six seconds, so delayed main-thread work posted at launch
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitFor(() -> !FunctionKt.isLogin());
        assertEquals("登录已失效，请重新登录", lastToast());
        // Signing out leaves the stored user number as an empty string, not null.
        assertEquals("", user().userNo);
        assertEquals(LoginActivity.class, next(main).getClass());
    }

    @Test
    public void a401OnceLoggedOutDoesNothing() {
        // two requests sent with the stale token: the first reply logs out, the second finds no session
        login("13800000002");
        server.signIn("0086", "13800000002");
        boolean[] done = new boolean[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            // Both posts go to the same endpoint with the stale token. Each callback sets its own
            // flag, because `n` is an effectively final copy of `i`.
            HttpManager.getInstance().post(Config.INSTANCE.getURL("v2/userLogin/userNoLogin"), false, new HashMap<>(), null,
                    new ResultCallback<Object>(r -> Unit.INSTANCE) {
                        @Override
                        public void onSuccess(String json) {
                            super.onSuccess(json);
                            // The flag is set only after `super.onSuccess` has handled the reply,
                            // including any sign-out.
                            done[n] = true;
                        }
                    });
        }
        waitFor(() -> done[0] && done[1]);
        assertFalse(FunctionKt.isLogin());
        // Only the first reply shows a toast.
        assertEquals(1, ShadowToast.shownToastCount());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // The second start queue read is empty, so the login screen was started exactly once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
