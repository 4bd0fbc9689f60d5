package com.fenrorio.cloudcourse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The device's part for the app under Robolectric: the user's answer to the permission dialogs, the
 * system starting the activities the app asks for, and time passing while the network answers.
 */
public final class AppHost {
    private AppHost() {
    }

    /** The user allows every permission the app asks for. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET);
    }

    /** Lets the main looper run in step with real time (background threads answer meanwhile). */
    public static void run(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            step();
        }
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            step();
        }
    }

    /** Starts the activity the app asked for last, as the system would; null when none was asked. */
    public static Activity startNext() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the app asks for an activity of the given type and starts it. */
    public static <T extends Activity> T waitForStart(Class<T> type) {
        Activity[] started = new Activity[1];
        waitFor(type.getSimpleName(), () -> (started[0] = startNext()) != null);
        return type.cast(started[0]);
    }

    /** Starts the service the app asked for last, as the system would; null when none was asked. */
    public static <T extends Service> T startService(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) {
            return null;
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /**
     * The package manager's reading of an APK archive: package name and version from its manifest,
     * signatures from the certificates it is signed with.
     */
    public static PackageInfo readArchive(File apk) {
        try {
            PackageInfo info = new PackageInfo();
            AssetManager assets = new AssetManager();
            XmlResourceParser manifest = assets.openXmlResourceParser(assets.addAssetPath(apk.getAbsolutePath()),
                    "AndroidManifest.xml");
            while (manifest.next() != XmlResourceParser.START_TAG) {
            }
            info.packageName = manifest.getAttributeValue(null, "package");
            info.versionName = manifest.getAttributeValue("http://schemas.android.com/apk/res/android", "versionName");
            try (JarFile jar = new JarFile(apk, true)) {
                JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read() >= 0) {
                        // reading the entry verifies it against the signature
                    }
                }
                Certificate[] certificates = entry.getCertificates();
                info.signatures = new Signature[certificates.length];
                for (int i = 0; i < certificates.length; i++) {
                    info.signatures[i] = new Signature(certificates[i].getEncoded());
                }
            }
            return info;
        } catch (Exception e) {
            throw new AssertionError("cannot read " + apk, e);
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
