package com.fenrorio.cloudcourse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenrorio.cloudcourse.webrtc.activity.StartPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.Servers;

/**
 * Runs the app from its launcher activity, StartPageActivity, with Robolectric as its host: lets the
 * looper run (-Dlaunch.seconds, default 8), starts each activity the app asks for, then prints the
 * activity shown and saves a screenshot of it (-Dlaunch.screenshot, default target/launch.png).
 * Started by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Servers.ensureStarted();
        AppHost.grantPermissions();
        Activity shown = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 8);
        while (System.currentTimeMillis() < end) {
            AppHost.run(100);
            Activity next = AppHost.startNext();
            if (next != null) {
                shown = next;
            }
        }
        View root = shown.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        File file = new File(System.getProperty("launch.screenshot", "target/launch.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Activity shown: " + shown.getClass().getName() + "; screenshot: " + file.getAbsolutePath());
    }
}
