/*
 * Downloads an APK from a given URL through the system DownloadManager and, once that download
 * finishes, hands the file to the package installer. downloadAndInstall checks its input and posts
 * the work to the UI thread. startDownload queues the request and registers a one-shot receiver
 * keyed on the returned download id, and that receiver calls installDownloadedApk. If the download
 * cannot be queued, the URL is opened with a view intent instead, and failures are reported with
 * toasts rather than thrown.
 */
package com.britenex.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

/**
 * Static-only helper; the private constructor keeps it from being instantiated.
 */
public final class ApkUpdater {
    private ApkUpdater() {
    }

    /**
     * Returns silently on a null activity or a null or blank URL; a null or blank fileName falls
     * back to the default name, and "  a.apk " becomes "a.apk".
     */
    public static void downloadAndInstall(Activity activity, String apkUrl, String fileName) {
        if (activity == null || apkUrl == null || apkUrl.trim().length() == 0) return;

        final String url = apkUrl.trim();
        final String cleanName = fileName == null || fileName.trim().length() == 0
                ? "avatar2-update.apk"
                : fileName.trim();

        // Posting to the UI thread means the toasts and receiver registration below run there,
        // whatever thread the caller uses.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                startDownload(activity, url, cleanName);
            }
        });
    }

    private static void startDownload(final Activity activity, String apkUrl, String fileName) {
        try {
            final DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // With no download service available, the browser fallback is used instead.
            if (manager == null) {
                openInBrowser(activity, apkUrl);
                return;
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
            request.setTitle("Avatar2Online");
            request.setDescription("Dang tai ban cap nhat...");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The file is saved in the public Downloads folder under fileName, which is where the
            // user is told to look if install permission is missing.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            // The id returned here is captured by the receiver to pick out this download's
            // completion broadcast.
            final long downloadId = manager.enqueue(request);
            Toast.makeText(activity, "Dang tai ban cap nhat...", Toast.LENGTH_SHORT).show();

            BroadcastReceiver receiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
                    // The completion broadcast arrives for any DownloadManager download, so other
                    // ids are ignored.
                    if (completedId != downloadId) return;

                    try {
                        // Unregistering on the first matching broadcast makes the receiver
                        // one-shot; an error here is ignored so installation still goes ahead.
                        context.unregisterReceiver(this);
                    } catch (Exception ignored) {
                    }

                    installDownloadedApk(activity, manager, downloadId);
                }
            };

            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From Android 13 the registration call takes an export flag; older versions use the
            // two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            Toast.makeText(activity, "Khong tai duoc ban cap nhat", Toast.LENGTH_LONG).show();
            openInBrowser(activity, apkUrl);
        }
    }

    private static void installDownloadedApk(Activity activity, DownloadManager manager, long downloadId) {
        try {
            // On Android O and later, without permission to install apps, the user is sent to this
            // package's settings page and asked to open the file again by hand; the install is not
            // retried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settings.setData(Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(settings);
                Toast.makeText(activity, "Cho phep cai dat roi mo lai file vua tai trong Downloads", Toast.LENGTH_LONG).show();
                return;
            }

            // A null URI means the finished download's file cannot be found, so only a toast is
            // shown.
            Uri apkUri = manager.getUriForDownloadedFile(downloadId);
            if (apkUri == null) {
                Toast.makeText(activity, "Khong tim thay file cap nhat", Toast.LENGTH_LONG).show();
                return;
            }

            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(apkUri);
            // NEW_TASK plus the read grant let the installer open the content URI.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
            activity.startActivity(install);
        } catch (Exception e) {
            Toast.makeText(activity, "Khong mo duoc man hinh cai dat", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Errors from starting the view intent are swallowed, so this fallback never throws.
     */
    private static void openInBrowser(Activity activity, String apkUrl) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
        } catch (Exception ignored) {
        }
    }
}
