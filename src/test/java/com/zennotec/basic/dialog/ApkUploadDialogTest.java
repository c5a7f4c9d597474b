/*
 * Drives the launcher's upgrade dialog against the CourtServer. Each test sets the version the
 * server reports, opens HomeActivity_ and waits for the dialog, then clicks its buttons and
 * watches its texts, the started activities, the notification manager and the server's request
 * log. signFile is the only way a downloaded path gets a signer list, so each test chooses whether
 * that list matches APP_SIGNER. @Before prepares storage, permissions, the FileProvider cache and
 * the app's signer; @After restores the server's version and faults and closes the screens.
 */
package com.zennotec.basic.dialog;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zennotec.StandIn;
import com.zennotec.home.activity.HomeActivity_;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.court.CourtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upgrade dialog of the startup chain. Robolectric's installed app has no signer, and its parser
 * reads an APK's manifest but collects no certificate (no native StrictJarFile), so the test
 * registers the signers Android would report for the app and for a downloaded file.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkUploadDialogTest {
    /**
     * The app's only signer: the first test gives the download exactly this signer and it is
     * installed, the second gives none and then this one plus another, and both are refused.
     */
    private static final Signature APP_SIGNER = new Signature("c0de01");
    private final Application app = RuntimeEnvironment.getApplication();
    private CourtServer server;
    private HomeActivity_ home;

    @Before
    public void signTheInstalledApp() throws Exception {
        server = StandIn.server();
        // An empty request log at the start means counts such as the two downloads in the second
        // test cover only that test.
        server.clearLog();
        // A device's shared storage: mounted, with its download folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Downloads are saved here; the tests expect the file at download/<version>.apk.
        new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider keeps the roots it read first in a static cache, and each test has its own
        // storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The installed app's package info reports APP_SIGNER, the set each test's downloaded file
        // is compared with.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {APP_SIGNER};
    }

    @After
    public void close() {
        // Restores the version the app itself carries, so later tests that open the launcher see
        // no upgrade and the startup chain runs through.
        server.setVersion("3.6.1.4");
        server.clearFaults();
        StandIn.closeScreens();
    }

    @Test
    public void aNewerVersionByNumberIsDownloadedWithProgressAndHandedToTheInstaller() throws Exception {
        // Compared part by part as numbers: 3.6.1.10 is newer than the app's 3.6.1.4.
        ApkUploadDialog dialog = openWithServerVersion("3.6.1.10");
        assertEquals("提示", text(dialog, R.id.apkUploadTitle));
        assertEquals("当前使用的是移动数据网络，继续下载将消耗流量，是否继续？", text(dialog, R.id.apkUploadContent));
        File apk = new File(Environment.getExternalStorageDirectory(), "download/3.6.1.10.apk");
        // Registered before the click, so the signer list for this path is already in place when
        // the download finishes.
        signFile(apk, APP_SIGNER);

        List<String> progress = new ArrayList<>();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> shown = new ArrayList<>();
        ((TextView) dialog.findViewById(R.id.apkDownPercent)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence t, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence t, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable t) {
                progress.add(t.toString());
                shown.addAll(shadowOf(notifications).getAllNotifications());
            }
        });
        dialog.findViewById(R.id.apkUploadUpload).performClick();
        // waitFor idles the main looper until HomeActivity_ has started an activity, which here is
        // the installer.
        StandIn.waitFor("the install intent", () -> shadowOf(home).peekNextStartedActivity() != null);

        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is handed over as a content URI under the app's FileProvider authority and its
        // download root, not as a file path.
        assertEquals("content://com.zennotec.yhy.ts.fileProvider/download/3.6.1.10.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Files.mismatch returns -1 only when both files are identical, so the saved file is byte
        // for byte the server's APK.
        assertEquals(-1, Files.mismatch(apk.toPath(), new File(CourtServer.APK).toPath()));
        assertEquals(progress.toString(), "正在下载0%", progress.get(0));
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.matches("正在下载[1-9]\\d%")));
        assertEquals("正在下载100%", progress.get(progress.size() - 1));
        assertTrue("the progress notification, on a channel", !shown.isEmpty()
                && shown.stream().allMatch(n -> n.getChannelId() != null && notifications.getNotificationChannel(n.getChannelId()) != null));
        // Once the installer has been started, the launcher finishes.
        assertTrue(home.isFinishing());
    }

    @Test
    public void aFailedOrWronglySignedDownloadIsInterruptedAndOfferedAgain() throws Exception {
        ApkUploadDialog dialog = openWithServerVersion("3.6.2.1");
        File apk = new File(Environment.getExternalStorageDirectory(), "download/3.6.2.1.apk");
        // Every request under /download/ gets a 500 until clearFaults, and the assertion below
        // expects the progress notification to be removed.
        server.fail("/download/", 500, "{}"); // the transfer fails: its notification goes too
        dialog.findViewById(R.id.apkUploadUpload).performClick();
        StandIn.waitFor("the interrupted state", () -> "更新中断".equals(text(dialog, R.id.apkUploadTitle)));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        server.clearFaults();
        server.clearLog();
        ((TextView) dialog.findViewById(R.id.apkUploadTitle)).setText("");
        // As served (unsigned), then with a signer set that only contains the app's.
        dialog.findViewById(R.id.apkUploadUpload).performClick();
        // This wait works only because the title was blanked first; otherwise the earlier
        // failure's title would satisfy it at once.
        StandIn.waitFor("the interrupted state", () -> "更新中断".equals(text(dialog, R.id.apkUploadTitle)));
        assertEquals("重新下载", text(dialog, R.id.immediateUpdate));
        // A refused download is deleted rather than left on storage.
        assertFalse(apk.exists());

        // The file now reports the app's signer plus one more, and this set is refused too.
        signFile(apk, APP_SIGNER, new Signature("bad0"));
        ((TextView) dialog.findViewById(R.id.apkUploadTitle)).setText("");
        dialog.findViewById(R.id.immediateUpdate).performClick();
        StandIn.waitFor("the interrupted state again", () -> "更新中断".equals(text(dialog, R.id.apkUploadTitle)));
        // Two GETs since clearLog: the unsigned attempt and the retry through the immediateUpdate
        // button.
        assertEquals(2, server.requests("GET", "/download/yhy-3.6.2.1.apk").size());
        assertFalse(apk.exists());
        // Neither refusal starts the installer or finishes the launcher.
        assertNull(shadowOf(home).peekNextStartedActivity());
        assertFalse(home.isFinishing());
    }

    private ApkUploadDialog openWithServerVersion(String version) throws Exception {
        server.setVersion(version);
        home = StandIn.open(HomeActivity_.class, null);
        // Only a showing ApkUploadDialog counts, because the loading dialog is shown before it.
        StandIn.waitFor("the upgrade dialog", () -> ShadowDialog.getLatestDialog() instanceof ApkUploadDialog
                && ShadowDialog.getLatestDialog().isShowing());
        assertFalse("the loading dialog is gone", home.dialog.isShowing());
        return (ApkUploadDialog) ShadowDialog.getLatestDialog();
    }

    /** What Android's parser reports for the file at this path: the app's package, with these signers. */
    private void signFile(File apk, Signature... signers) {
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.signatures = signers;
        // The parser result is keyed by absolute path, so it applies to whatever file is later
        // written there.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), info);
    }

    private static String text(ApkUploadDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
