/*
 * Robolectric tests for the mine tab. After sign-in, the user's name and head image are changed in
 * the server state; the tab must fetch and show them and store them on the user. The header,
 * settings button and list entries each open NoBarWebActivity at a page under h5/v2/components/.
 * The invite sheet's two share buttons send WeChat requests, while its close button only dismisses
 * it. Helpers lay out the list so its rows exist, click them and read the URL the web view loaded.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

public class MineTest extends AppCase {

    private MainActivity main;

    /** Signs in 李明, renames him on the server and opens the mine tab. */
    private void openMine() {
        login("13800000001");
        // 10001 is the user number the login above gives this phone number, as LoginTest checks.
        JSONObject me = server.getState().getJSONObject("users").getJSONObject("10001");
        me.put("nickName", "李明明");
        me.put("userHead", server.getBaseUrl() + "files/head.png");
        main = start(MainActivity.class);
        main.findViewById(R.id.tab5).performClick();
        // The new name shows only after the tab fetches the profile, so the test waits for it.
        waitFor(() -> "李明明".equals(((TextView) main.findViewById(R.id.userName)).getText().toString()));
    }

    /** Opens the page the click started and returns the address its web view loaded. */
    private String opened(View view) {
        view.performClick();
        NoBarWebActivity page = (NoBarWebActivity) next(main);
        // The WebView shadow records the last URL it actually loaded, including the query the page
        // was opened with.
        return shadowOf((android.webkit.WebView) page.getWebFragment().getWebView().getView()).getLastLoadedUrl();
    }

    private View entry(String title) {
        RecyclerView rv = main.findViewById(R.id.xRecyclerView);
        // Rows exist only after measure and layout; 1080x1920 leaves room for the entries looked
        // up here.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).contains(title)) {
                return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void profileRefreshesAndEntriesOpenTheirPages() {
        openMine();
        assertEquals(server.getBaseUrl() + "files/head.png", user().userHead);
        assertEquals("李明明", user().nickName);
        String h5 = server.getBaseUrl() + "h5/v2/components/";
        String url = opened(main.findViewById(R.id.mRight));
        assertTrue(url, url.startsWith(h5 + "setting.html?") && url.contains("fierce=true"));
        // The profile page is opened by clicking the head image's parent, not the image itself.
        url = opened((View) main.findViewById(R.id.userHead).getParent());
        assertTrue(url, url.startsWith(h5 + "person.html?") && url.contains("person_=true")
                && url.contains("token=" + user().token));
        assertTrue(opened(entry("我的钱包")).startsWith(h5 + "wallet.html?"));
        assertTrue(opened(entry("我的发布")).startsWith(h5 + "release.html?"));
        assertTrue(opened(entry("我的收藏")).startsWith(h5 + "collect.html?"));

        // the home tab takes the page's view away; coming back shows the four entries once
        main.findViewById(R.id.tab1).performClick();
        main.findViewById(R.id.tab5).performClick();
        idle();
        // Counting the label among the row's siblings catches a list that grew when it was shown a
        // second time.
        assertEquals(1, Collections.frequency(texts((View) entry("我的钱包").getParent()), "我的钱包"));
    }

    @Test
    public void inviteSheetBuildsWeChatShares() {
        openMine();
        // The list collects the WeChat requests sent from here on.
        List<BaseReq> sent = recordWeChat();
        int[] buttons = {R.id.mWx, R.id.mPy, R.id.mClose};
        // Each pass reopens the sheet; mWx, mPy and mClose all dismiss it, but only the first two
        // send a request.
        for (int button : buttons) {
            entry("邀请好友").performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet.isShowing());
            sheet.findViewById(button).performClick();
            assertFalse(sheet.isShowing());
        }
        assertEquals(2, sent.size());
        // Requests arrive in button order: mWx gives a session share, mPy a timeline share.
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        for (int i = 0; i < 2; i++) {
            SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(i);
            assertEquals(scenes[i], req.scene);
            assertEquals("Gokong全球华人一站式生活服务平台,要你来玩!", req.message.title);
            assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("/v2/components/download.html"));
        }
    }
}
