/*
 * Runs the publish flows from start to finish against the `server` held by `AppCase`. The flows
 * are a circle post picked from the media store and compressed before upload, a circle post sent
 * after the server has replaced the token, the news entry of the publish sheet, and a second-hand
 * listing built from picked photos, a chosen type and three fields. Static helpers write
 * random-pixel PNGs, lay out RecyclerViews at a fixed width so their view holders exist, and
 * return the latest dialog's window. Several checks read companion state of the activities (file
 * path, url, parameter) right after navigation, so the order of taps and waits matters.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import net.calneto.wkapp.activity.login.LoginActivity;
import net.calneto.wkapp.activity.main.ChineseCircleReleasedActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.activity.main.SecondHandReleaseActivity;
import net.calneto.wkapp.activity.main.SecondHandReleaseSuccessActivity;
import net.calneto.wkapp.activity.main.TypeSelectionActivity;
import net.calneto.wkapp.common.FunctionKt;
import net.calneto.wkapp.config.Config;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;


public class PublishTest extends AppCase {

    /** A PNG of random pixels (about 4 bytes a pixel: a 400 px side is over Luban's 200 KB). */
    private static void png(int side, OutputStream out) {
        Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        int[] px = new int[side * side];
        // Seeding with `side` makes a given side always produce the same pixels and file size,
        // while different sides give different files.
        Random random = new Random(side);
        // Forcing full alpha and drawing RGB noise in 0..0xfffffe leaves PNG little to compress,
        // so file size grows with side squared (400 × 400 = 160000 pixels).
        for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | random.nextInt(0xffffff);
        bmp.setPixels(px, 0, side, 0, 0, side, side);
        // PNG is lossless, so the quality argument 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    /**
     * Writes the PNG and returns the same `File` so callers can chain `getPath()` or
     * `Uri.fromFile`; try-with-resources closes the stream before anyone reads the length.
     */
    private static File image(File file, int side) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            png(side, out);
        }
        return file;
    }

    /**
     * RecyclerView creates child holders only during layout, so without measure and layout
     * `findViewHolderForAdapterPosition` finds nothing. The width is exactly 1080, and the height
     * is at most 1920 and then laid out at the measured height.
     */
    private static RecyclerView laidOut(View rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return (RecyclerView) rv;
    }

    private static View cell(RecyclerView rv, int position) {
        laidOut(rv);
        // A position not laid out within the 1920 px height has no holder, so `.itemView` would
        // throw NullPointerException.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View sheet() {
        // Called again after each tap, so it returns whichever dialog is the latest at that
        // moment.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void chineseCirclePostFromThePlusUploadsTheCompressedShotWithTheCityAndOpensTheCircle() throws Exception {
        login("13800000001");
        // a photo on the device, as the media store lists it
        ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "shot.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = media.openOutputStream(uri)) {
            png(400, out);
        }
        MainActivity main = start(MainActivity.class);
        // The plus button opens the publish sheet, whose entry list must be laid out before `tap`
        // can find an entry by its text.
        main.findViewById(R.id.addBtn).performClick();
        laidOut(sheet().findViewById(R.id.mRecyclerView));
        tap(sheet(), "华人圈");
        Activity choose = next(main);
        RecyclerView photos = choose.findViewById(R.id.mRecyclerView);
        waitFor(() -> photos.getAdapter().getItemCount() == 2);    // the camera cell, then the photo
        // Position 1 is the photo inserted above; position 0 is the camera cell.
        cell(photos, 1).performClick();
        // The chooser stores the picked path in the form's companion before the form opens.
        File shot = new File(ChineseCircleReleasedActivity.Companion.getFilePath());
        assertTrue(shot.getName().startsWith("shot"));
        Activity form = next(choose);

        ImageView shown = form.findViewById(R.id.mImage);
        // Waits until the image is shown and the companion path has been swapped for a different
        // file, which is the compressed output.
        waitFor(() -> shown.getDrawable() != null
                && !ChineseCircleReleasedActivity.Companion.getFilePath().equals(shot.getPath()));
        File compressed = new File(ChineseCircleReleasedActivity.Companion.getFilePath());
        assertTrue(compressed.length() < shot.length());
        // the city comes from the reverse geocoding of the saved location
        waitFor(() -> ((ChineseCircleReleasedActivity) form).getMap().containsKey("cityName"));
        ((EditText) form.findViewById(R.id.mContent)).setText("太古里的夜");
        // At this point the map holds the city and the content field is filled, so publishing
        // sends both.
        tap(form.getWindow().getDecorView(), "发布");
        waitFor(() -> "发布成功".equals(lastToast()));
        JSONArray circles = server.getState().getJSONArray("circles");
        // The new post is read from the end of the list, so posts already held by the server do
        // not matter.
        JSONObject circle = circles.getJSONObject(circles.size() - 1);
        assertEquals("太古里的夜", circle.get("instructions"));
        assertEquals("成都市", circle.get("cityName"));
        assertTrue(circle.getString("circleImg").endsWith(".jpg"));    // the compressed file, not shot.png
        // After a successful post the app opens the circle page, keyed by the new record's
        // `circleNo`.
        assertEquals(NoBarWebActivity.class, next(form).getClass());
        assertEquals(circle.get("circleNo"), NoBarWebActivity.Companion.getParameter().get("circleNo"));
        assertTrue(NoBarWebActivity.Companion.getUrl().endsWith("v2/components/circle.html"));
    }

    @Test
    public void aCirclePostWithAnEndedSessionSignsOutToLogin() throws Exception {
        login("13800000001");
        // Setting the companion path to an 8 px PNG lets the form open directly, without going
        // through the chooser.
        ChineseCircleReleasedActivity.Companion.setFilePath(image(new File(RuntimeEnvironment.getApplication().getCacheDir(), "s.png"), 8).getPath());
        Activity form = start(ChineseCircleReleasedActivity.class);
        server.signIn("0086", "13800000001");    // signed in elsewhere: this token has ended
        tap(form.getWindow().getDecorView(), "发布");
        // Waits for any activity start, because the token failure is handled after the reply
        // arrives.
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertFalse(FunctionKt.isLogin());
        // The circles list still holds two entries after the rejected post, so the failed publish
        // stored nothing.
        assertEquals(2, server.getState().getJSONArray("circles").size());
    }

    @Test
    public void theNewsEntryOfThePublishDialogOpensItsPage() {
        login("13800000001");
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.addBtn).performClick();
        laidOut(sheet().findViewById(R.id.mRecyclerView));
        tap(sheet(), "资讯发布");
        assertEquals(NoBarWebActivity.class, next(main).getClass());
        // Exact equality shows that the companion url holds the bare page, with no query appended
        // at this step.
        assertEquals(Config.INSTANCE.getH5_BASE() + "v2/components/article-public.html", NoBarWebActivity.Companion.getUrl());
    }

    @Test
    public void secondHandPostTakesTwelvePhotosATypeAndFieldsThenSharesOrOpensTheDeal() throws Exception {
        login("13800000001");
        SecondHandReleaseActivity form = start(SecondHandReleaseActivity.class);
        RecyclerView grid = form.findViewById(R.id.recyclerView);
        cell(grid, 0).findViewById(R.id.ivImg).performClick();
        tap(sheet(), "相册");
        Intent get = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).getNextStartedActivity();
        // The gallery request must allow multiple selection, or the twelve-item ClipData below
        // would not fit the request.
        assertTrue(get.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        ClipData clip = null;
        // Creates twelve PNGs with sides 8 through 19. The first creates the ClipData and each
        // later one is added as an item.
        for (int i = 0; i < 12; i++) {
            Uri uri = Uri.fromFile(image(new File(form.getCacheDir(), i + ".png"), 8 + i));
            if (clip == null) clip = ClipData.newRawUri("", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(form).receiveResult(get, Activity.RESULT_OK, picked);
        waitFor(() -> grid.getAdapter().getItemCount() == 12);
        for (int i = 0; i < 12; i++) {
            // Every one of the twelve cells shows a delete button, so all of them are photos and
            // the grid has no add cell while full.
            assertEquals(View.VISIBLE, cell(grid, i).findViewById(R.id.mDelete).getVisibility());
        }
        cell(grid, 0).findViewById(R.id.mDelete).performClick();
        assertEquals(12, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, cell(grid, 11).findViewById(R.id.mDelete).getVisibility());

        View submit = form.findViewById(R.id.btnSubmit);
        ((EditText) form.findViewById(R.id.usedTitle)).setText("九成新自行车");
        ((EditText) form.findViewById(R.id.usedContent)).setText("骑了半年");
        ((EditText) form.findViewById(R.id.price)).setText("300");
        // Title, content and price are filled, but submit stays disabled until a type is chosen.
        assertFalse(submit.isEnabled());
        ((View) form.findViewById(R.id.userType).getParent()).performClick();
        // Captures the result request, then pops the plain start of the same launch and starts the
        // type list from it.
        ShadowActivity.IntentForResult typeFor = shadowOf(form).getNextStartedActivityForResult();
        Activity types = startIntent(shadowOf(form).getNextStartedActivity());
        View rows = types.findViewById(R.id.xRecyclerView);
        waitFor(() -> texts(rows).contains("交通工具"));
        // The list is laid out only after its texts are loaded, so `tap` can reach the row.
        laidOut(rows);
        tap(rows, "交通工具");
        // Robolectric does not pass a result between activities, so the type list's result code
        // and intent are handed to the form by hand.
        shadowOf(form).receiveResult(typeFor.intent, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertEquals("交通工具", ((android.widget.TextView) form.findViewById(R.id.userType)).getText().toString());
        assertTrue(submit.isEnabled());

        submit.performClick();
        waitFor(() -> "发布成功".equals(lastToast()));
        JSONObject deal = server.getState().getJSONArray("deals").getJSONObject(0);
        assertEquals("D05", deal.get("typeNo"));
        assertEquals("300", deal.get("price"));
        // Only the eleven photos left after the delete are uploaded.
        assertEquals(11, deal.getJSONArray("usedImg").size());
        Activity done = next(form);
        assertEquals(SecondHandReleaseSuccessActivity.class, done.getClass());
        List<BaseReq> sent = recordWeChat();
        tap(done.getWindow().getDecorView(), "分享给微信好友");
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("九成新自行车", req.message.title);
        // The shared link carries the new deal's `usedNo` followed by `share=true`.
        assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.contains("usedNo=" + deal.get("usedNo") + "&share=true"));
        tap(done.getWindow().getDecorView(), "查看我的闲置");
        assertEquals(NoBarWebActivity.class, next(done).getClass());
        assertEquals(deal.get("usedNo"), NoBarWebActivity.Companion.getParameter().get("usedNo"));
    }
}
