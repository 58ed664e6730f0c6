/*
 * Tests the startup update check. The app fetches /android/versioninfo.xml; when the server's
 * version is newer, it shows a dialog with the description. Accepting downloads the archive to
 * update.apk on external storage with a progress dialog, then hands it to the package installer
 * only if the archive's signature matches the installed package's. Other outcomes end in a toast
 * that awaitToast waits for. External storage is mounted before each test so the download has
 * somewhere to go.
 */
package com.calvoria.mslict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UpdateCheckTest extends AppTestBase {
    /**
     * Only the length matters: the progress dialog and the saved file are both checked against
     * these 3000 bytes.
     */
    private static final byte[] ARCHIVE = new byte[3000];

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static byte[] versionInfo(String version) {
        // Only the version differs between tests; the url and description stay the same.
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><info><version>" + version + "</version>"
                + "<url>http://www.update-server.example/download/new.apk</url>"
                + "<description>Faster pairing</description></info>").getBytes(StandardCharsets.UTF_8);
    }

    private void awaitToast(String text) throws InterruptedException {
        await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The server offers version 2.0; the user accepts the update dialog. */
    private ProgressDialog acceptUpdate() throws Exception {
        serve(Map.of("/android/versioninfo.xml", versionInfo("2.0"), "/download/new.apk", ARCHIVE));
        startApp();
        // The version check runs asynchronously, so the dialog appears some time after startApp.
        await("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster pairing", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleMain();
        // Accepting replaces the dialog with a ProgressDialog, which is returned for the size
        // checks.
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aSignedNewVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // The installed package and the downloaded archive get the same signature, so the check
        // passes.
        Signature signature = new Signature("30820102");
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(packageName).signatures = new Signature[] {signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.signatures = new Signature[] {signature};
        // The archive info is keyed by the path the download is saved to, external storage plus
        // update.apk.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(
                new File(Environment.getExternalStorageDirectory(), "update.apk").getAbsolutePath(), archive);

        ProgressDialog progress = acceptUpdate();
        await("the installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(ARCHIVE.length, new File(install.getData().getPath()).length());
        // The download is a GET with an empty body.
        assertTrue(requests.contains("GET /download/new.apk "));
        // Max and progress both equal the byte count, so the whole archive was counted.
        assertEquals(ARCHIVE.length, progress.getMax());
        assertEquals(ARCHIVE.length, progress.getProgress());
    }

    @Test
    public void anArchiveFailingTheSignatureCheckIsNeverInstalled() throws Exception {
        // No archive info is registered here, so the signature check fails and no installer is
        // started.
        acceptUpdate();
        awaitToast("下载新版本失败");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theSameVersionNeedsNoUpdate() throws Exception {
        // 1.0 matches the app's own versionName, which NetworkAndDeviceTest also checks.
        serve(Map.of("/android/versioninfo.xml", versionInfo("1.0")));
        startApp();
        awaitToast("版本号相同无需升级");
    }

    @Test
    public void anUnreachableServerGivesNoUpdateInfo() throws Exception {
        // Nothing is served, so fetching the version info fails.
        startApp();
        awaitToast("获取服务器更新信息失败");
    }
}
