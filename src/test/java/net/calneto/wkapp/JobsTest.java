/*
 * Exercises the job screens. The list shows a job's details and opens its web page. Publishing a
 * job is checked field by field, including a logo picked from the gallery and uploaded, and a
 * position type chosen on a separate screen. A logged-out tap goes to login, and search sends the
 * key word. Publishing validates in a fixed order and toasts the first missing field, so the test
 * fills the fields in that order.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import net.calneto.wkapp.activity.login.LoginActivity;
import net.calneto.wkapp.activity.main.JobHuntingListActivity;
import net.calneto.wkapp.activity.main.JobHuntingReleaseActivity;
import net.calneto.wkapp.webview.NoBarWebActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

public class JobsTest extends AppCase {

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Clicks the field's parent row to open a choice dialog, then taps the given choice.
     */
    private static void pick(Activity a, int field, String choice) {
        ((View) a.findViewById(field).getParent()).performClick();
        tap(dialog(), choice);
    }

    private static void type(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
    }

    @Test
    public void aJobIsListedAndAPostedJobOpensItsPage() throws Exception {
        login("13800000004");
        JobHuntingListActivity.Companion.setSearch(false);
        Activity list = start(JobHuntingListActivity.class);
        View rv = list.findViewById(R.id.xRecyclerView);
        waitFor(() -> texts(rv).contains("蓉城餐饮有限公司"));
        assertTrue(texts(rv).containsAll(java.util.Arrays.asList("餐饮服务", "50人", "6000-8000", "负责门店日常运营")));
        tap(rv, "蓉城餐饮有限公司");
        assertEquals(NoBarWebActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("50001", NoBarWebActivity.Companion.getParameter().get("recruitmentNo"));

        tap(list.getWindow().getDecorView(), "发布招聘");
        Activity release = next(list);
        tap(release.getWindow().getDecorView(), "发布");
        // The logo is checked first, before any text field.
        assertEquals("请上传公司头像", lastToast());
        // the logo: from the gallery, compressed and uploaded
        ((View) release.findViewById(R.id.userHead).getParent()).performClick();
        tap(dialog(), "相册");
        Intent get = shadowOf(release).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        File png = new File(release.getCacheDir(), "logo.png");
        // A real 600 by 400 PNG file is written so the returned gallery URI can be read and
        // compressed.
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(release).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The upload finishes only when companyLogo appears in the screen's parameters.
        waitFor(() -> ((JobHuntingReleaseActivity) release).getParameter().containsKey("companyLogo"));

        tap(release.getWindow().getDecorView(), "发布");
        assertEquals("请输入公司名称", lastToast());
        type(release, R.id.companyName, "锦江科技");
        type(release, R.id.contactNumber, "028-66666666");
        type(release, R.id.staffSize, "20");
        tap(release.getWindow().getDecorView(), "发布");
        assertEquals("请选择职位类型", lastToast());
        ((View) release.findViewById(R.id.positionType).getParent()).performClick();
        // Peeking leaves the started intent queued, so next(release) can still open the type
        // screen. The intent is kept so that the result can be handed back.
        Intent typeIntent = shadowOf(release).peekNextStartedActivityForResult().intent;
        Activity types = next(release);
        View typeList = types.findViewById(R.id.xRecyclerView);
        waitFor(() -> texts(typeList).contains("技术开发"));
        tap(typeList, "技术开发");
        ShadowActivity st = shadowOf(types);
        // The chosen type's result is delivered to the form by hand.
        shadowOf(release).receiveResult(typeIntent, st.getResultCode(), st.getResultIntent());
        type(release, R.id.workingPlace, "成都市高新区");
        type(release, R.id.jobSalary, "10000");
        pick(release, R.id.jobCategory, "全职");
        pick(release, R.id.experience, "1-3年");
        tap(release.getWindow().getDecorView(), "发布");
        assertEquals("请选择最低学历", lastToast());
        pick(release, R.id.minimumDegree, "本科");
        tap(release.getWindow().getDecorView(), "发布");
        assertEquals("请输入职位描述", lastToast());
        type(release, R.id.jobDescription, "安卓开发");
        tap(release.getWindow().getDecorView(), "发布");
        waitFor(() -> "发布成功".equals(lastToast()));
        JSONArray jobs = server.getState().getJSONArray("jobs");
        JSONObject job = jobs.getJSONObject(jobs.size() - 1);
        // The type is stored as its code, while the category is stored as the chosen text.
        assertEquals("T03", job.getString("positionType"));
        assertEquals("全职", job.getString("jobCategory"));
        // The uploaded logo's URL points into the server's files path.
        assertTrue(job.getString("companyLogo").startsWith(server.getBaseUrl() + "files/"));
        // After publishing, the new job's page opens with its number.
        assertEquals(NoBarWebActivity.class, next(release).getClass());
        assertEquals(job.getString("recruitmentNo"), NoBarWebActivity.Companion.getParameter().get("recruitmentNo"));
    }

    @Test
    public void searchSendsTheKeyWordAndALoggedOutTapGoesToLogin() {
        JobHuntingListActivity.Companion.setSearch(false);
        Activity list = start(JobHuntingListActivity.class);
        View rv = list.findViewById(R.id.xRecyclerView);
        waitFor(() -> texts(rv).contains("蓉城餐饮有限公司"));
        tap(rv, "蓉城餐饮有限公司");
        assertEquals("请登录", lastToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        list.findViewById(R.id.mRight).performClick();
        Activity search = next(list);
        // The search screen hides the publish button.
        assertEquals(View.GONE, search.findViewById(R.id.mAddJob).getVisibility());
        View found = search.findViewById(R.id.xRecyclerView);
        waitFor(() -> texts(found).contains("蓉城餐饮有限公司"));
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("开发", true);
        // The key word filters the list on the server side, so the job that does not match
        // disappears.
        waitFor(() -> !texts(found).contains("蓉城餐饮有限公司"));
    }
}
