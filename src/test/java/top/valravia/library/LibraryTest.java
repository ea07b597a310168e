/*
 * Checks shared library code the app's screens depend on: list paging after a failed refresh,
 * AppManager trimming the activity stack, SPUtil saving and loading fields, ArrayUtil splitting
 * lists, HttpManager handling a reply that is not JSON, and PhotoManager's camera and gallery
 * pickers. Each test drives the real classes under Robolectric against the StubServer held in
 * server. Asynchronous results are awaited with waitFor instead of being read at once.
 */
package top.valravia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import net.calneto.wkapp.AppCase;
import net.calneto.wkapp.R;
import net.calneto.wkapp.activity.chat.ChatIndexActivity;
import net.calneto.wkapp.activity.login.LoginActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.activity.welcome.WelcomeActivity;
import net.calneto.wkapp.common.FunctionKt;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;
import top.valravia.library.http.JsonCallBack;
import top.valravia.library.image.DefaultPhotoProxy;
import top.valravia.library.manager.HttpManager;
import top.valravia.library.manager.PhotoManager;
import top.valravia.library.utils.ArrayUtil;
import top.valravia.library.utils.SPUtil;

/** The library's rules that the screens rest on. */
public class LibraryTest extends AppCase {

    @Test
    public void aFailedPageEndsTheRefreshSoThePullAfterItReplacesTheRows() throws Exception {
        Activity main = start(MainActivity.class);
        XRecyclerView list = main.findViewById(R.id.xRecyclerView);
        RecyclerView.Adapter<?> rows = list.getAdapter();
        // More than three items means at least one data row has loaded besides the three fixed
        // rows.
        waitFor(() -> rows.getItemCount() > 3);
        int port = Integer.parseInt(server.getBaseUrl().replaceAll(".*:(\\d+)/", "$1"));
        // With the server stopped, the refresh fails with a ConnectException, which the app logs
        // under the tag "error".
        server.stop();
        list.refresh();
        waitFor(() -> ShadowLog.getLogsForTag("error").stream().anyMatch(log -> log.msg.contains("ConnectException")));
        // The new server listens on the same port, so the app's base URL reaches it unchanged.
        server = new StubServer();
        server.start(port);
        // With the circles emptied, the next page has no rows; a count of exactly 3 shows the old
        // rows were replaced rather than kept.
        server.getState().getJSONArray("circles").clear();
        list.refresh();
        // the refresh header, the page header and the footer stay
        waitFor(() -> rows.getItemCount() == 3);
    }

    @Test
    public void finishToActivityFinishesWhatIsAboveTheTargetOrAllButIt() {
        // The target is in the stack below welcome: only what is above it finishes.
        Activity login = start(LoginActivity.class);
        Activity welcome = start(WelcomeActivity.class);
        AppManager.getInstance().fnishToActivity(LoginActivity.class, false);
        assertTrue(welcome.isFinishing());
        assertFalse(login.isFinishing());

        Activity top = start(WelcomeActivity.class);
        // ChatIndexActivity is not in the stack, so it is started from the top activity and
        // nothing finishes.
        AppManager.getInstance().fnishToActivity(ChatIndexActivity.class, false);
        assertEquals(ChatIndexActivity.class.getName(), shadowOf(top).getNextStartedActivity().getComponent().getClassName());
        assertFalse(top.isFinishing());
        // With true, every activity except the target finishes, so login goes and top stays.
        AppManager.getInstance().fnishToActivity(WelcomeActivity.class, true);
        assertTrue(login.isFinishing());
        assertFalse(top.isFinishing());
    }

    @Test
    public void aSessionSavedWithoutATokenIsNotLoggedIn() {
        login("13800000001");
        assertTrue(FunctionKt.isLogin());
        // a null text is not stored as the text "null"
        user().token = null;
        user().save();
        user().load();
        assertNull(user().token);
        assertFalse(FunctionKt.isLogin());
    }

    /**
     * Boxed types on purpose: each kind must come back from SPUtil as the same box type.
     */
    public static class Counts {
        Integer count;
        Boolean shown;
        Long at;
        Float scale;
    }

    @Test
    public void boxedFieldsAreSavedAndLoadedBack() {
        Counts saved = new Counts();
        saved.count = 2;
        saved.shown = true;
        saved.at = 3L;
        saved.scale = 1.5f;
        SPUtil.save(saved, RuntimeEnvironment.getApplication());
        Counts loaded = new Counts();
        SPUtil.loadData(loaded, RuntimeEnvironment.getApplication());
        // List equality compares Integer, Boolean, Long and Float by type, so a value loaded back
        // as Long 2L would not equal Integer 2.
        assertEquals(Arrays.asList(2, true, 3L, 1.5f), Arrays.asList(loaded.count, loaded.shown, loaded.at, loaded.scale));
    }

    @Test
    public void aListSplitsIntoChunksOfCountWithTheLeftoverLast() {
        // Five items in chunks of 2 give two full chunks and a last chunk holding the 5 % 2 = 1
        // leftover.
        assertEquals(Arrays.asList(Arrays.asList(1, 2), Arrays.asList(3, 4), Arrays.asList(5)),
                ArrayUtil.splitListArray(Arrays.asList(1, 2, 3, 4, 5), 2));
    }

    @Test
    public void aReplyThatIsNoJsonReachesOnFail() {
        // A one-element array lets the anonymous callback store the throwable, since it can only
        // capture effectively final locals.
        Throwable[] failed = {null};
        // The page is HTML, so parsing it as JSON fails and the error must reach onFail; the test
        // ends once it does.
        HttpManager.getInstance().get(server.getBaseUrl() + "h5/error.html", new JsonCallBack<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> message) {
            }

            @Override
            public void onFail(Throwable e) {
                failed[0] = e;
            }
        });
        waitFor(() -> failed[0] != null);
    }

    private static View sheet() {
        // The picker sheet is the latest dialog shown; its decor view is searched for the buttons'
        // texts.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void thePickersAskForImagesAndHandOnEachPickedFile() throws Exception {
        Activity host = start(WelcomeActivity.class);   // a BaseActivity: its results reach PhotoManager
        List<String> picked = new ArrayList<>();
        ComponentName camera = new ComponentName("com.camera", "com.camera.Capture");
        // Robolectric's package manager knows no camera by default; registering one with a filter
        // for ACTION_IMAGE_CAPTURE and CATEGORY_DEFAULT makes the implicit capture intent resolve.
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(camera, capture);
        PhotoManager.getInstance().popSelecte(host, false, 1, picked::addAll);
        tap(sheet(), "相机");
        Intent shot = shadowOf(host).getNextStartedActivityForResult().intent;
        // a small photo, which compression leaves as it is
        try (FileOutputStream out = new FileOutputStream(PhotoManager.getInstance().imagePath)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result carries no data; the picked file is the one at imagePath, as the next
        // assertion checks.
        shadowOf(host).receiveResult(shot, Activity.RESULT_OK, null);
        waitFor(() -> picked.size() == 1);
        assertTrue(new File(picked.get(0)).isFile());

        PhotoManager.getInstance().popSelecte(host, false, 2, picked::addAll);
        tap(sheet(), "相册");
        // The gallery request asks for any image type.
        Intent get = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals("image/*", get.getType());
        // a large image the decoder cannot read (as on a device) is handed on as picked
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File unread = new File(host.getCacheDir(), "photo.heic");
        try (FileOutputStream out = new FileOutputStream(unread)) {
            // The file holds 300 KB of zeros, which no decoder reads as an image.
            out.write(new byte[300 * 1024]);
        }
        shadowOf(host).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(unread)));
        waitFor(() -> picked.size() == 2);
        // The undecodable file's own path is handed on unchanged.
        assertEquals(unread.getPath(), picked.get(1));

        new DefaultPhotoProxy().selecteImage(host, 1, 200);
        assertEquals("image/*", shadowOf(host).getNextStartedActivityForResult().intent.getType());
    }
}
