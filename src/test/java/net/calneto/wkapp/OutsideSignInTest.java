/*
 * Robolectric tests for signing in and binding through WeChat, Weibo and QQ, as the account web
 * page requests them. call() invokes the page's JavaScript bridge directly. WeChat's answer is
 * replayed through the SDK's message channel to the entry activity. The Weibo and QQ SDK classes
 * are given a preset account or none. Results are read from the test server's user records, the
 * stored user, and the page's URL or reload count.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.Tencent;

import net.calneto.wkapp.common.FunctionKt;
import net.calneto.wkapp.config.Config;
import net.calneto.wkapp.webview.NativeInterface;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** WeChat and Weibo sign-in and binding, as the web pages start them through the bridge (QQ: WebTest). */
public class OutsideSignInTest extends AppCase {

    private NoBarWebActivity page;

    /**
     * Runs both before and after each test, so preset SDK accounts and the H5 login flag cannot
     * carry over between tests in any order.
     */
    @Before
    @After
    public void clearAccounts() {
        Tencent.setAccount(null, null, null);
        UserInfo.setUser(null, null, null);
        SsoHandler.setAccount(null, null);
        App.Companion.setH5Login(false);
    }

    /** Opens a web page and calls its bridge as the page's script would. */
    private void call(String method, String type) {
        // The page is opened once per test and reused, so a second call in the same test reaches
        // the same bridge.
        if (page == null) {
            NoBarWebActivity.Companion.setUrl(Config.INSTANCE.getH5_BASE() + "v2/mine/account.html");
            NoBarWebActivity.Companion.setParameter(null);
            page = start(NoBarWebActivity.class);
        }
        // The bridge is the object registered on the web view under the name "Android", which page
        // scripts call.
        NativeInterface bridge = (NativeInterface) shadowOf((android.webkit.WebView) page.getWebFragment().getWebView().getView())
                .getJavascriptInterface("Android");
        String json = "{\"type\":\"" + type + "\"}";
        // Only "login" takes the login path; any other method name binds.
        if (method.equals("login")) bridge.login(json); else bridge.binding(json);
        idle();
    }

    /** WeChat comes back with its sign-in answer to WXEntryActivity, as the SDK delivers it. */
    private Activity weChatAnswers(String code) {
        Application app = RuntimeEnvironment.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = 0;
        resp.code = code;
        resp.state = "net.calneto.wkapp";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // The target package and class direct the send to the app's wxapi.WXEntryActivity; the
        // intent it starts is then launched by hand.
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + ".wxapi.WXEntryActivity";
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        return startIntent(shadowOf(app).getNextStartedActivity());
    }

    private String pageUrl() {
        return page.getWebFragment().getWebView().getUrl();
    }

    private JSONObject otherApps(String userNo) {
        JSONObject apps = server.getState().getJSONObject("users").getJSONObject(userNo).getJSONObject("otherApps");
        // A user with no bound accounts has no otherApps object; returning an empty one lets
        // callers check keys without a null test.
        return apps == null ? new JSONObject() : apps;
    }

    @Test
    public void weChatSignInLogsInAndReloadsThePage() {
        call("login", "wx");
        Activity entry = weChatAnswers("wxcode1");
        waitFor(FunctionKt::isLogin);
        idle();
        assertTrue(user().nickName.startsWith("微信用户"));
        // The generated name must also be saved on the server for the new user.
        assertEquals(user().nickName, server.getState().getJSONObject("users").getJSONObject(user().userNo).getString("nickName"));
        assertTrue(entry.isFinishing());
        assertTrue(pageUrl(), pageUrl().contains("token=" + user().token));
    }

    @Test
    public void weChatBindingBindsTheSignedInUser() {
        login("13800000002");
        call("binding", "wx");
        Activity entry = weChatAnswers("wxcode2");
        // Binding signs no new user in, so the test waits for the entry screen to finish, then
        // checks the account is still 10002.
        waitFor(entry::isFinishing);
        assertTrue(otherApps("10002").containsKey("微信"));
        assertEquals("10002", user().userNo);
    }

    @Test
    public void weiboSignInLogsIn() {
        // The preset Weibo uid 5550001 drives both the new user's name and the bound id checked
        // below.
        SsoHandler.setAccount("5550001", "wb-token");
        call("login", "sina");
        waitFor(FunctionKt::isLogin);
        assertEquals("微博用户5550001", user().nickName);
        assertEquals("5550001", otherApps(user().userNo).getString("新浪"));
    }

    @Test
    public void weiboBindingBindsTheSignedInUserAndReloadsThePage() {
        login("13800000002");
        SsoHandler.setAccount("5550002", "wb-token");
        call("binding", "sina");
        // Success here is a single reload of the page, not a new URL.
        waitFor(() -> shadowOf((android.webkit.WebView) page.getWebFragment().getWebView().getView()).getReloadInvocations() == 1);
        assertEquals("5550002", otherApps("10002").getString("新浪"));
        assertEquals("10002", user().userNo);
    }

    @Test
    public void cancelledSignInLeavesTheUserLoggedOut() {
        // With no QQ account set the sign-in is cancelled with a toast; with no Weibo account set
        // the user also stays signed out.
        call("login", "qq");
        assertEquals("取消登录", lastToast());
        call("login", "sina");
        assertFalse(FunctionKt.isLogin());
        assertTrue(pageUrl(), !pageUrl().contains("token="));
    }
}
