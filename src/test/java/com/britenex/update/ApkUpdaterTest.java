/*
 * Checks, under Robolectric, how ApkUpdater.downloadAndInstall handles its URL, its file name and
 * the end of the download. It trims both inputs and enqueues one DownloadManager request into the
 * Download directory. When its own download succeeds, it opens the package installer, or the
 * unknown-sources settings screen if installs are not allowed. Each test calls UnityHost.start,
 * which runs the updater and idles the main looper, and then UnityHost.finish, which delivers the
 * completion broadcast.
 */
package com.britenex.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.provider.Settings;
import com.britenex.unity.UnityHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    private static final String URL = "https://example.test/u.apk";

    @Test
    public void downloadsThenOpensInstaller() {
        // Spaces around the URL and the file name check that both are trimmed, since the
        // assertions below expect them without spaces.
        Activity activity = UnityHost.start(" " + URL + " ", " u.apk ", true);
        // The tests take id 0 as the first enqueued id, so it names the updater's only request.
        DownloadManager.Request request = UnityHost.request(activity, 0);
        assertEquals(URL, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/u.apk"));
        UnityHost.finish(activity, 0, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer gets DownloadManager's content URI for download 0 rather than a file path,
        // which is why the flags below must include a read grant.
        assertEquals("content://downloads/all_downloads/0", install.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    }

    @Test
    public void installsNotAllowedOpenUnknownSourcesSetting() {
        // With installs not allowed, a finished download must lead to settings rather than to the
        // installer.
        Activity activity = UnityHost.start(URL, "u.apk", false);
        UnityHost.finish(activity, 0, DownloadManager.STATUS_SUCCESSFUL);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.britenex.unity", settings.getDataString());
        // Toasts are matched by their exact text, so changing a message in ApkUpdater means
        // changing it here too.
        assertTrue(ShadowToast.showedToast("Cho phep cai dat roi mo lai file vua tai trong Downloads"));
    }

    @Test
    public void otherDownloadIsIgnoredAndFailedOneOpensNothing() {
        Activity activity = UnityHost.start(URL, "u.apk", true);
        // Id 7 was never enqueued, so its broadcast must add no toast; the one toast counted comes
        // from start.
        UnityHost.finish(activity, 7, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(1, ShadowToast.shownToastCount());
        // A failed download with the right id opens no screen and shows a toast instead.
        UnityHost.finish(activity, 0, DownloadManager.STATUS_FAILED);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast("Khong tim thay file cap nhat"));
    }

    @Test
    public void blankUrlEnqueuesNothingAndBlankNameFallsBack() {
        // A URL that is blank after trimming enqueues nothing, so no request has id 0.
        assertNull(UnityHost.request(UnityHost.start(" ", "u.apk", true), 0));
        Activity activity = UnityHost.start(URL, " ", true);
        // A blank file name falls back to a generated name that ends in -update.apk.
        assertTrue(shadowOf(UnityHost.request(activity, 0)).getDestination().toString().endsWith("-update.apk"));
    }

    @Test
    public void refusedUrlOpensBrowser() {
        // The ftp scheme is refused for download, so the updater hands the URL to an ACTION_VIEW
        // intent.
        Activity activity = UnityHost.start("ftp://example.test/u.apk", "u.apk", true);
        assertTrue(ShadowToast.showedToast("Khong tai duoc ban cap nhat"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("ftp://example.test/u.apk", view.getDataString());
    }
}
