/*
 * Runs DownloadService under Robolectric. startDownload sends a service intent, and the test
 * starts the service with that intent. It then checks the DownloadManager request, or the "apk"
 * log when storage is missing, and feeds download-complete broadcasts to see whether an installer
 * activity is started. The tests share the application's shadows, so complete must run after
 * start: it reads the newest queued request.
 */
package cn.mivetia.yyny.component.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
    /**
     * Expected both on the queued request and on the installer intent.
     */
    private static final String APK = "application/vnd.android.package-archive";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives the app itself this signature in complete; an APK is installed only when it carries a
     * matching one.
     */
    private final Signature own = new Signature("0102");

    /** Starts the service for the intent that startDownload sends. */
    private DownloadService start(String storageState)
    {
        // Set before startDownload runs; with MEDIA_REMOVED the service queues no request.
        ShadowEnvironment.setExternalStorageState(storageState);
        DownloadService.startDownload(app, "https://example.com/fruit.apk");
        Intent sent = shadowOf(app).getNextStartedService();
        // Replays the exact intent from startDownload, with flags 0 and start id 1.
        return Robolectric.buildService(DownloadService.class, sent).create().startCommand(0, 1).get();
    }

    private ShadowDownloadManager downloads()
    {
        return shadowOf((DownloadManager)app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Completes another download, then the service's APK with these signatures. */
    private Intent complete(DownloadService service, Signature... apkSignatures)
    {
        // Requests are numbered from 0 in enqueue order, so with one request this is 0, and with
        // two it is 1.
        long id = downloads().getRequestCount() - 1;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {own};
        // With no signatures, no archive info is registered, so the downloaded file looks
        // unparsable.
        if (apkSignatures.length > 0)
        {
            PackageInfo archive = new PackageInfo();
            archive.signatures = apkSignatures;
            // Registers the archive info at the exact destination the service requested.
            String path = shadowOf(downloads().getRequest(id)).getDestination().getPath();
            shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
        }
        // Broadcasts an id the service never queued first, then its own; with id 0 that is 1 then
        // 0. The check on the second pass proves the foreign id did not stop the service.
        for (long done : new long[] {id + 1, id})
        {
            assertFalse(shadowOf(service).isStoppedBySelf());
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, done));
            // Runs the main looper so the receiver handles each broadcast before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Null when no activity was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void queuesTheUpdateInTheStorageRoot()
    {
        start(Environment.MEDIA_MOUNTED);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(0));
        assertEquals("https://example.com/fruit.apk", request.getUri().toString());
        assertEquals(APK, request.getMimeType());
        assertEquals("应用更新", request.getTitle());
        String path = request.getDestination().getPath();
        // The file must sit directly in the external storage root, named fruit_, then digits, then
        // .apk.
        assertTrue(path, path.matches(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/fruit_\\d+\\.apk"));
    }

    @Test
    public void queuesNothingWithoutMountedStorage()
    {
        start(Environment.MEDIA_REMOVED);
        assertEquals(0, downloads().getRequestCount());
        assertEquals("没有SD卡", ShadowLog.getLogsForTag("apk").get(0).msg);
    }

    @Test
    public void installsAnApkSignedLikeTheApp()
    {
        Intent installer = complete(start(Environment.MEDIA_MOUNTED), own);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("cn.mivetia.fruit.dc.fileprovider", installer.getData().getAuthority());
        assertEquals(APK, installer.getType());
        // NEW_TASK lets a service start an activity, and the read grant lets the installer open
        // the provider URI; exact equality rules out any other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION,
                installer.getFlags());
    }

    @Test
    public void installsNothingSignedOtherwiseOrUnparsable()
    {
        assertNull(complete(start(Environment.MEDIA_MOUNTED), new Signature("0304")));
        assertNull(complete(start(Environment.MEDIA_MOUNTED)));
        // Both runs log under "apk", and entry 0 comes from the first, mismatched-signature run.
        assertEquals("安装包签名不一致", ShadowLog.getLogsForTag("apk").get(0).msg);
    }
}
