package net.calneto.wkapp;

import android.app.Activity;
import android.content.Intent;

import net.calneto.wkapp.activity.StartupActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): the stub server on loopback, the real App, StartupActivity launched by the
 * launcher intent; prints the screen it routes to on a first start and the texts shown there.
 */
public class Start extends AppCase {

    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity startup = startIntent(launcher);
        System.out.println("server: " + server.getBaseUrl());
        System.out.println("launched: " + startup.getClass().getSimpleName());
        Activity reached = next(startup);
        System.out.println("reached: " + reached.getClass().getSimpleName());
        System.out.println("texts: " + texts(reached.getWindow().getDecorView()));
    }
}
