package net.calneto.wkapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import net.calneto.wkapp.bean.UserBean;
import net.calneto.wkapp.common.VariableKt;
import net.calneto.wkapp.config.Config;
import net.calneto.wkapp.utils.WxUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import top.valravia.library.AppManager;

/**
 * Base of the job tests: the real App under Robolectric, talking to the stub server on a free
 * loopback port. Process-wide state that a real start would have fresh (the session in USER, the
 * activity list, the local broadcast receivers) is reset after each test, since Robolectric keeps
 * classes loaded between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // Bugly's handler would end the test process on any background exception.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // the user allows what the app asks for
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        server = new StubServer();
        server.start(0);
        String base = server.getBaseUrl();
        server.setTranslateKeys(Config.BDFY_KEY, Config.BDFY_PWD);
        Config config = Config.INSTANCE;
        config.setIP(base);
        // the outside services under another host name, as they are not the app's server
        String outside = base.replace("127.0.0.1", "localhost");
        config.setMAP_URL(outside + "ws/geocoder/v1/");
        config.setFANYI_URL(outside + "api/trans/vip/translate");
        config.setWX_API(outside + "sns/");
        config.setWEIBO_API(outside + "2/users/show.json");
    }

    @After
    public void reset() throws Exception {
        server.stop();
        Field f = AppManager.class.getDeclaredField("activities");
        f.setAccessible(true);
        ((List<?>) f.get(AppManager.getInstance())).clear();
        // the receivers of this test's screens go with them
        f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        UserBean fresh = new UserBean();
        for (Field field : UserBean.class.getDeclaredFields()) {
            field.setAccessible(true);
            field.set(user(), field.get(fresh));
        }
    }

    protected static UserBean user() {
        return VariableKt.getUSER();
    }

    /** Signs a seeded user in as a finished phone login leaves it. */
    protected UserBean login(String phoneNo) {
        JSONObject data = server.signIn("0086", phoneNo);
        JSON.parseObject(data.toJSONString(), UserBean.class).save();
        user().load();
        return user();
    }

    /** Runs the main looper until the condition holds (server replies arrive from other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        T activity = Robolectric.buildActivity(cls).setup().get();
        idle();
        return activity;
    }

    /** The activity the given one started last, created and resumed. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        return startIntent(intent);
    }

    @SuppressWarnings("unchecked")
    protected static Activity startIntent(Intent intent) {
        if (intent.getComponent() == null) {
            throw new AssertionError("not an activity of the app: " + intent);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static String lastToast() {
        CharSequence text = ShadowToast.getTextOfLatestToast();
        return text == null ? null : text.toString();
    }

    /** Every shown text under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    /** The shown TextView under root whose text is exactly the given one, null if none. */
    protected static TextView shown(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text under root as a finger would: its nearest view taking clicks, or its list row. */
    protected static void tap(View root, String text) {
        View view = shown(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text + " in " + texts(root));
        }
        while (!view.hasOnClickListeners()) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** Records the requests the app sends to WeChat; the SDK still gets them (the WeChat app is absent). */
    protected static List<BaseReq> recordWeChat() {
        List<BaseReq> sent = new ArrayList<>();
        WxUtil wx = WxUtil.Companion.getInstance();
        IWXAPI api = wx.getApi();
        wx.setApi((IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                    }
                    return method.invoke(api, args);
                }));
        return sent;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
