// Stand-in for the Unity player, run under Robolectric; the engine itself is not rebuilt.
// It opens the player's activity, calls ApkUpdater as the game's script does with -Durl and -Dfile,
// plays the user who allowed installs (-Dallowed=true) and DownloadManager's finished download,
// and prints what the player sees.
package com.britenex.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.britenex.update.ApkUpdater;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private int toastsShown;

    public static Activity start(String url, String file, boolean allowed) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
        ApkUpdater.downloadAndInstall(activity, url, file);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static DownloadManager.Request request(Activity activity, long id) {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id);
    }

    public static void finish(Activity activity, long id, int status) {
        DownloadManager.Request request = request(activity, id);
        if (request != null) shadowOf(request).setStatus(status);
        // The broadcast goes out even for an id that was never enqueued and is delivered by
        // calling onReceive directly, whereas the real DownloadManager announces only downloads it
        // ran.
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
        // The download provider sends from its own process, so only exported receivers hear it.
        for (ShadowApplication.Wrapper receiver : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if ((receiver.flags & Context.RECEIVER_EXPORTED) != 0 && receiver.intentFilter.matchAction(done.getAction())) {
                receiver.broadcastReceiver.onReceive(receiver.context, done);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() {
        Activity activity = start(System.getProperty("url"), System.getProperty("file"), Boolean.getBoolean("allowed"));
        printToast();
        DownloadManager.Request request = request(activity, 0);
        if (request != null) {
            System.out.println("download: " + shadowOf(request).getUri() + " -> " + shadowOf(request).getDestination());
            finish(activity, 0, DownloadManager.STATUS_SUCCESSFUL);
            printToast();
        }
        Intent screen = shadowOf(activity).getNextStartedActivity();
        System.out.println(screen == null ? "screen: none" : "screen: " + screen.getAction() + " " + screen.getData());
    }

    private void printToast() {
        if (ShadowToast.shownToastCount() > toastsShown) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
    }
}
