/*
 * Robolectric tests for the launch path. A first start of StartupActivity finishes it, opens the
 * welcome pages and stores a guide flag. Later starts open login while signed out and main once
 * signed in. The welcome pager steps through its pages before opening login. Each test starts its
 * activities itself and reads the next started activity to see where control went.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import net.calneto.wkapp.activity.StartupActivity;
import net.calneto.wkapp.activity.login.LoginActivity;
import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.activity.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppCase {

    @Test
    public void firstStartShowsWelcomeAndStoresTheVersion() {
        // Checked before any activity starts, so this asserts the user state the test begins with,
        // not something the startup screen wrote.
        assertEquals("成都市", user().cityName);
        Activity startup = start(StartupActivity.class);
        assertEquals(WelcomeActivity.class, next(startup).getClass());
        assertTrue(startup.isFinishing());
        // The startup screen must have written 1 under "guide" in its private "startup"
        // preferences; the default of 0 makes a missing write fail.
        assertEquals(1, startup.getSharedPreferences("startup", Context.MODE_PRIVATE).getInt("guide", 0));
    }

    @Test
    public void laterStartsGoToLoginOrMain() {
        Activity startup = start(StartupActivity.class);
        // The first start takes the first-start branch, so the second start, still signed out,
        // lands on login instead, and after login on main.
        next(startup);
        assertEquals(LoginActivity.class, next(start(StartupActivity.class)).getClass());
        login("13800000001");
        assertEquals(MainActivity.class, next(start(StartupActivity.class)).getClass());
    }

    @Test
    public void welcomePagesAdvanceAndTheLastOpensLogin() {
        Activity welcome = start(WelcomeActivity.class);
        ViewPager pager = welcome.findViewById(R.id.viewPager);
        View next = welcome.findViewById(R.id.nextBtn);
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        // Two clicks move the pager from page 0 to page 2 without starting anything; only the
        // third click, on the last page, starts login.
        assertNull(shadowOf(welcome).peekNextStartedActivity());
        next.performClick();
        assertEquals(LoginActivity.class, next(welcome).getClass());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void welcomePagesComeBackWithTheirImagesAfterARestart() {
        // recreate() destroys and rebuilds the activity, so the first page's image must come back
        // in the rebuilt pager.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().recreate().get();
        ImageView image = ((ViewPager) welcome.findViewById(R.id.viewPager)).getChildAt(0).findViewById(R.id.image);
        assertEquals(R.mipmap.guide1, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
