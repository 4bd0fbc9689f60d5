package com.fenrorio.cloudcourse.webrtc.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.fenrorio.cloudcourse.AppHost;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.JobTest;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import stubserver.Servers;

/** The upgrade check, download, signature check and install, from the login and the main screen (J10, J11). */
public class UpgradeJobsTest extends JobTest {
    private static final String PACKAGE = "com.fenrorio.cloudcourse";
    /** Where both screens put the download. */
    private final File download = new File(Environment.getExternalStorageDirectory(),
            "lljy_apkDownload/lljy_cloudcourse_upgrade.apk");
    private File served;
    private PackageInfo archive;
    private ShadowPackageManager packages;

    @Before
    public void serveUpgrade() throws Exception {
        download.delete();
        // As in a new process: FileProvider caches its roots, made from an earlier test's storage directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        try (FileReader seed = new FileReader(new File(Servers.DATA, "seed.json"))) {
            served = new File(Servers.DATA, JsonParser.parseReader(seed).getAsJsonObject()
                    .getAsJsonObject("upgrade").get("file").getAsString());
        }
        // The host's part: what the package manager reads from the archive once it is downloaded.
        archive = AppHost.readArchive(served);
        assertEquals(PACKAGE, archive.packageName);
        packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.setPackageArchiveInfo(download.getPath(), archive);
    }

    /** J10: the login screen finds 1.0.1 over TLS, downloads it and hands it to the installer. */
    @Test
    public void loginScreenDownloadsTheNewVersionAndInstallsIt() throws Exception {
        installedSignedLikeTheUpgrade();
        LoginActivity screen = loginScreen();
        try (ServerLog log = new ServerLog()) {
            click(screen, R.id.fragment_version);
            log.await("\\[upgrade\\] version check https ");
        }
        upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectInstall();
    }

    /** J11: the main screen offers the upgrade at start; "later" waits, the check button offers it again. */
    @Test
    public void mainScreenOffersTheUpgradeAtStartAndOnRequestAndInstallsIt() throws Exception {
        installedSignedLikeTheUpgrade();
        LiveInfoActivity main = login(GARDEN_USER);
        AlertDialog offer = upgradeDialog();
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(600);
        assertFalse(offer.isShowing());
        assertFalse(download.exists());
        ShadowAlertDialog.reset();
        click(main, R.id.tv_checkVersion);
        upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectInstall();
    }

    /** J10, J11: an archive not signed like the installed app is not installed (the login screen deletes it). */
    @Test
    public void upgradeSignedWithAnotherKeyIsNotInstalled() {
        LoginActivity screen = loginScreen();
        click(screen, R.id.fragment_version);
        upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectToast("更新失败,请重试");
        assertFalse(download.exists());
        ShadowAlertDialog.reset();

        login(GARDEN_USER);
        upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectToast("更新失败,请重试");
        assertTrue(download.exists());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** J10, J11: when the download folder can't be made (storage unavailable), both screens report the failed update. */
    @Test
    public void upgradeWithoutItsFolderReportsAFailure() throws Exception {
        File unavailable = File.createTempFile("storage", null);
        ShadowEnvironment.setExternalStorageDirectory(new File(unavailable, "sdcard").toPath());
        LoginActivity screen = loginScreen();
        click(screen, R.id.fragment_version);
        upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectToast("更新失败,请重试");
        ShadowAlertDialog.reset();

        login(GARDEN_USER);
        upgradeDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        expectToast("更新失败,请重试");
    }

    /** J10, J11: with 1.0.1 installed (the part after "-" is ignored) both screens say it is the latest. */
    @Test
    public void sameVersionIsReportedAsLatest() throws Exception {
        packages.getInternalMutablePackageInfo(PACKAGE).versionName = "1.0.1-beta";
        LoginActivity screen = loginScreen();
        click(screen, R.id.fragment_version);
        expectToast("已是最新版本");
        login(GARDEN_USER);
        expectToast("已是最新版本");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The host's part: the installed app was signed with the key that signs the upgrade. */
    private void installedSignedLikeTheUpgrade() {
        packages.getInternalMutablePackageInfo(PACKAGE).signatures = archive.signatures;
    }

    private static AlertDialog upgradeDialog() {
        AlertDialog[] dialog = new AlertDialog[1];
        AppHost.waitFor("upgrade offer", () -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && "版本升级".equals(shadowOf(dialog[0]).getTitle()));
        assertEquals("发现新版本，是否立即升级？", shadowOf(dialog[0]).getMessage());
        return dialog[0];
    }

    /** The download ends in the install request for the served archive, as a content URI the installer may read. */
    private void expectInstall() throws Exception {
        AppHost.waitFor("progress", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本升级中,请耐心等候...", shadowOf(progress).getMessage());
        Intent[] install = new Intent[1];
        AppHost.waitFor("install", () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content://" + PACKAGE + ".provider/apk_download/lljy_cloudcourse_upgrade.apk",
                install[0].getData().toString());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(download.toPath()));
        assertEquals(100, progress.getProgress());
        AppHost.waitFor("progress closed", () -> !progress.isShowing());
    }
}
