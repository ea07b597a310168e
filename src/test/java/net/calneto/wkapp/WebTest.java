/*
 * Tests the web container activities. It covers query building from the session and parameters,
 * app links, phone links, links to outside hosts, back navigation through history, title handling,
 * and the offline and error view with timed retries. It also covers the JavaScript bridge named
 * "Android" for QQ and WeChat sign-in, binding, sharing and scanning. Each activity reads
 * companion fields for url, parameter and title on create. Those fields are static, so `@Before`
 * resets them for every test, and `@After` clears the QQ account and user info. Helpers reach the
 * WebView through the activity's web fragment and its Robolectric shadow.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import net.calneto.wkapp.activity.login.LoginActivity;
import net.calneto.wkapp.activity.scanner.SimpleScannerActivity;
import net.calneto.wkapp.config.Config;
import net.calneto.wkapp.utils.WxUtil;
import net.calneto.wkapp.webview.BarWebActivity;
import net.calneto.wkapp.webview.NativeInterface;
import net.calneto.wkapp.webview.NoBarWebActivity;
import net.calneto.wkapp.webview.NoBarWebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebTest extends AppCase {

    private String page;

    @Before
    public void fresh() {
        page = Config.INSTANCE.getH5_BASE() + "v2/components/circle.html";
        NoBarWebActivity.Companion.setUrl(page);
        NoBarWebActivity.Companion.setParameter(null);
        NoBarWebActivity.Companion.setAddParameter(true);
        BarWebActivity.Companion.setUrl(page);
        BarWebActivity.Companion.setTitleStrig("");
    }

    @After
    public void signOutOfStandIns() {
        Tencent.setAccount(null, null, null);
        UserInfo.setUser(null, null, null);
    }

    private static NoBarWebFragment fragment(Activity a) {
        // Any activity other than `BarWebActivity` is cast to `NoBarWebActivity`, so any other
        // type throws ClassCastException.
        return a instanceof BarWebActivity ? ((BarWebActivity) a).getWebFragment() : ((NoBarWebActivity) a).getWebFragment();
    }

    private static WebView web(Activity a) {
        return (WebView) fragment(a).webView.getView();
    }

    private static ShadowWebView shadow(Activity a) {
        return shadowOf(web(a));
    }

    private static NativeInterface bridge(Activity a) {
        // The page sees the bridge under the name "Android".
        return (NativeInterface) shadow(a).getJavascriptInterface("Android");
    }

    private static String enc(String s) throws Exception {
        // Form-encodes the value: UTF-8 bytes become %XX escapes and a space becomes "+".
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

    @Test
    public void pageLoadsWithSessionAndParametersAndBackWalksItsHistory() throws Exception {
        login("13800000001");
        Map<String, Object> params = new HashMap<>();
        params.put("circleNo", "7");
        NoBarWebActivity.Companion.setParameter(params);
        ActivityController<NoBarWebActivity> controller = Robolectric.buildActivity(NoBarWebActivity.class).setup();
        NoBarWebActivity a = controller.get();
        String url = shadow(a).getLastLoadedUrl();
        assertTrue(url, url.startsWith(page + "?"));
        // Each parameter must appear somewhere in the query; their order is not checked.
        for (String p : new String[]{"circleNo=7", "close=true", "token=" + enc(user().token),
                "userNo=" + user().userNo, "nickName=" + enc("李明")}) {
            assertTrue(url, url.contains(p));
        }
        // the person follows a link, then goes back twice
        String link = Config.INSTANCE.getH5_BASE() + "v2/components/person.html";
        // Calls the client's override directly, as a WebView does when the page follows a link,
        // and expects the link to load in the same view.
        shadow(a).getWebViewClient().shouldOverrideUrlLoading(web(a), link);
        assertEquals(link, shadow(a).getLastLoadedUrl());
        // a phone link calls its own number, or opens the dialer without the call permission
        shadow(a).getWebViewClient().shouldOverrideUrlLoading(web(a), "tel:10086");
        // With call permission granted, the phone link starts a direct call. After the permission
        // is denied, the same link opens the dialer.
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:10086", call.getAction() + " " + call.getData());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CALL_PHONE);
        shadow(a).getWebViewClient().shouldOverrideUrlLoading(web(a), "tel:10086");
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        // Loading a url does not fill the shadow's history, so the two entries are pushed by hand
        // for back navigation.
        shadow(a).pushEntryToHistory(url);
        shadow(a).pushEntryToHistory(link);
        a.onBackPressed();
        assertEquals(url, web(a).getUrl());
        assertFalse(a.isFinishing());
        // With no history left, back finishes the activity.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // leaving the page takes the web view out and destroys it
        ShadowWebView shadow = shadow(a);
        // The shadow was kept before destroy because the fragment's view may no longer be
        // reachable afterwards.
        controller.pause().stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void parametersFollowTheSessionAndCanBeLeftOut() throws Exception {
        String withQuery = page + "?a=1";
        // a wkapp:// link names the page in its url parameter
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("wkapp://web?url=" + enc(withQuery)));
        Context app = RuntimeEnvironment.getApplication();
        link.setClassName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The decoded url already has a query, so "close=true" is joined with "&":
        // `page?a=1&close=true`.
        assertEquals(withQuery + "&close=true", shadow(startIntent(link)).getLastLoadedUrl());
        // a link to a page that is not the app's own opens nothing
        link.setData(Uri.parse("wkapp://web?url=" + enc(server.getBaseUrl().replace("127.0.0.1", "localhost") + "h5/a.html")));
        // The same server under the "localhost" host name counts as an outside page.
        Activity outside = Robolectric.buildActivity(NoBarWebActivity.class, link).setup().get();
        assertTrue(outside.isFinishing());
        assertEquals(0, ((ViewGroup) outside.findViewById(R.id.content)).getChildCount());
        login("13800000001");
        NoBarWebActivity.Companion.setParameter(null);
        NoBarWebActivity.Companion.setAddParameter(false);
        NoBarWebActivity.Companion.setUrl(withQuery);
        // With added parameters switched off, the url loads unchanged even while signed in.
        assertEquals(withQuery, shadow(start(NoBarWebActivity.class)).getLastLoadedUrl());
    }

    @Test
    public void titlesReachTheTitleBarUnlessOneIsGiven() {
        BarWebActivity a = start(BarWebActivity.class);
        shadow(a).getWebChromeClient().onReceivedTitle(web(a), "圈子详情");
        // Lets the title update posted to the main looper run before the check.
        idle();
        assertEquals("圈子详情", ((TextView) a.findViewById(R.id.title)).getText().toString());
        BarWebActivity.Companion.setTitleStrig("充值服务协议");
        ActivityController<BarWebActivity> controller = Robolectric.buildActivity(BarWebActivity.class).setup();
        BarWebActivity b = controller.get();
        shadow(b).getWebChromeClient().onReceivedTitle(web(b), "pay-server.htm");
        idle();
        // A title set before launch wins over the page's own title.
        assertEquals("充值服务协议", ((TextView) b.findViewById(R.id.title)).getText().toString());
        b.findViewById(R.id.backView).performClick();
        assertTrue(b.isFinishing());
        ViewGroup container = b.findViewById(R.id.container);
        controller.pause().stop().destroy();
        // Destroying the activity removes the web content from its container.
        assertEquals(0, container.getChildCount());
    }

    private static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi that is available, with connected state and flag following `on`.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on));
    }

    @Test
    public void errorViewShowsOfflineAndReloads() {
        ActivityController<NoBarWebActivity> controller = Robolectric.buildActivity(NoBarWebActivity.class).setup();
        NoBarWebActivity a = controller.get();
        View error = a.findViewById(R.id.nodataLayout);
        String url = shadow(a).getLastLoadedUrl();
        network(false);
        // Replays a failed load in order: started, error -2 (`ERROR_HOST_LOOKUP`) while offline,
        // then finished.
        shadow(a).getWebViewClient().onPageStarted(web(a), url, null);
        shadow(a).getWebViewClient().onReceivedError(web(a), -2, "net::ERR_INTERNET_DISCONNECTED", url);
        shadow(a).getWebViewClient().onPageFinished(web(a), url);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.refreshLayout).getVisibility());
        // While offline, five seconds pass with no reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, shadow(a).getReloadInvocations());
        network(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Once the network is back, one reload happens within five seconds.
        assertEquals(1, shadow(a).getReloadInvocations());
        a.findViewById(R.id.reloadBtn).performClick();
        // The reload button adds a reload and shows a loading dialog that the next finished load
        // hides.
        assertEquals(2, shadow(a).getReloadInvocations());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadow(a).getWebViewClient().onPageStarted(web(a), url, null);
        shadow(a).getWebViewClient().onPageFinished(web(a), url);
        assertFalse(loading.isShowing());
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.refreshLayout).getVisibility());
        // a 404 title shows the error view too; errors in a row wait for one retry
        shadow(a).getWebChromeClient().onReceivedTitle(web(a), "404 Not Found");
        assertEquals(View.VISIBLE, error.getVisibility());
        // A second 404 in a row adds no extra retry: within five seconds the count moves only from
        // 2 to 3.
        shadow(a).getWebChromeClient().onReceivedTitle(web(a), "404 Not Found");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, shadow(a).getReloadInvocations());
        // and no retry outlives the page
        shadow(a).getWebChromeClient().onReceivedTitle(web(a), "404 Not Found");
        // This third 404 schedules a retry, but destroy comes first, so the count stays at 3.
        ShadowWebView shadow = shadow(a);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, shadow.getReloadInvocations());
    }

    @Test
    public void qqSignInFromThePageReloadsItWithItsQuery() {
        NoBarWebActivity a = start(NoBarWebActivity.class);
        Tencent.setAccount("QQ-OPENID-1", "qq-token", "7776000");
        // The account and user info set just above are what the QQ sign-in reads.
        UserInfo.setUser("小青", "", "女");
        // The page passes its own url and query, and after sign-in the page reloads with that
        // query plus the session parameters.
        bridge(a).login("{\"type\":\"qq\",\"url\":\"" + page + "?circleNo=9&from=share\"}");
        waitFor(() -> shadow(a).getLastLoadedUrl().contains("token="));
        String url = shadow(a).getLastLoadedUrl();
        assertTrue(url, url.startsWith(page + "?"));
        assertTrue(url, url.contains("circleNo=9") && url.contains("from=share")
                && url.contains("userNo=" + user().userNo));
        // Signing in from the page leaves the H5 login flag off afterwards.
        assertFalse(App.Companion.isH5Login());
    }

    @Test
    public void bridgeStartsSignInBindingAndSharing() {
        login("13800000001");
        NoBarWebActivity a = start(NoBarWebActivity.class);
        List<Object> sent = new ArrayList<>();
        IWXAPI api = WxUtil.Companion.getInstance().getApi();
        // A proxy records each `sendReq` argument; boolean methods return false and all others
        // return null.
        WxUtil.Companion.getInstance().setApi((IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class[]{IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add(args[0]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        try {
            bridge(a).login("{\"type\":\"wx\"}");
            assertTrue(WxUtil.Companion.getInstance().isLogin());
            bridge(a).binding("{\"type\":\"wx\"}");
            assertFalse(WxUtil.Companion.getInstance().isLogin());
            bridge(a).shared("{\"scene\":1,\"title\":\"圈子\",\"desc\":\"来看看\",\"url\":\"" + page + "\"}");
        } finally {
            WxUtil.Companion.getInstance().setApi(api);
        }
        // Three requests were sent in call order: sign-in auth, binding auth, then the share.
        // Scene 1 is the timeline.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        assertTrue(sent.get(1) instanceof SendAuth.Req);
        SendMessageToWX.Req share = (SendMessageToWX.Req) sent.get(2);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene);
        assertEquals(page, ((WXWebpageObject) share.message.mediaObject).webpageUrl);

        // binding QQ to the signed-in user reloads the page (RELOAD)
        Tencent.setAccount("QQ-OPENID-2", "qq-token", "7776000");
        // QQ binding for the signed-in user stores the open id under the user's other apps, then
        // reloads the page once.
        UserInfo.setUser("李明", "", "男");
        bridge(a).binding("{\"type\":\"qq\"}");
        waitFor(() -> shadow(a).getReloadInvocations() == 1);
        assertEquals("QQ-OPENID-2", server.getState().getJSONObject("users").getJSONObject(user().userNo)
                .getJSONObject("otherApps").getString("QQ"));
        // A login call with no type opens the native login screen.
        bridge(a).login("{}");
        assertEquals(LoginActivity.class, next(a).getClass());
    }

    @Test
    public void scannerHandsTheScannedTextToThePage() {
        NoBarWebActivity a = start(NoBarWebActivity.class);
        // The callback name passed here is the JavaScript function called with the scanned text.
        bridge(a).scan("{\"callback\":\"onScan\"}");
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        SimpleScannerActivity s = Robolectric.buildActivity(SimpleScannerActivity.class, asked.intent).setup().get();
        ViewGroup content = s.findViewById(android.R.id.content);
        ((ZBarScannerView) content.getChildAt(0)).scan(new Result("WK-GROUP-1001", new BarcodeFormat("QRCODE")));
        // Scanning a code finishes the scanner. Its result is then handed back by hand because
        // Robolectric does not pass results between activities.
        assertTrue(s.isFinishing());
        shadowOf(a).receiveResult(asked.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        // The call is guarded by a `typeof` check, and the scanned text is passed as a quoted
        // string.
        assertEquals("if (typeof onScan === 'function') onScan(\"WK-GROUP-1001\")",
                shadow(a).getLastEvaluatedJavascript());
    }
}
