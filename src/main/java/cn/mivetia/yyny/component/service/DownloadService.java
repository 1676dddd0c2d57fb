/*
 * Downloads an APK through the system DownloadManager and opens the installer when the download
 * completes. Callers use the static startDownload(Context, String), which starts the service with
 * the URL in the "downUrl" extra. onStartCommand passes that URL to the private startDownload,
 * which enqueues a request to a timestamped file and records its id in enqueue. The receiver
 * registered in onCreate waits for the completion broadcast carrying that id, then calls install
 * and stops the service. install reads the path from the static curUpdateApk and does nothing
 * unless the file's signing certificates match the running app's.
 */
package cn.mivetia.yyny.component.service;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class DownloadService extends Service
{
    /**
     * Id returned by enqueue; the receiver compares broadcasts against it so other apps' or
     * earlier downloads are ignored.
     */
    private long enqueue;

    private DownloadManager dm;

    /**
     * Static so the static install can find the file; each new download overwrites it, so only the
     * latest path is kept.
     */
    private static String curUpdateApk;

    private BroadcastReceiver receiver;

    @Override
    public IBinder onBind(Intent i)
    {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // A missing extra yields -1, which never equals an id issued by the
                // DownloadManager.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == enqueue)
                {
                    install(context);
                    // stopSelf leads to onDestroy, which unregisters this receiver.
                    stopSelf();
                }

            }
        };
        IntentFilter filter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(receiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String url = intent.getStringExtra("downUrl");
        startDownload(url);
        // If the process is killed, the service is not restarted to redeliver this intent.
        return START_NOT_STICKY;
    }

    // 停止服务并关闭广播
    @Override
    public void onDestroy()
    {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void startDownload(String url)
    {
        dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        Request request = new Request(Uri.parse(url));

        request.setVisibleInDownloadsUi(true);

        request.setMimeType("application/vnd.android.package-archive");
        // 判断是否挂载了SD卡
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED))

        {
            // The path becomes the external storage root plus "/fruit_" + current milliseconds +
            // ".apk", so repeated downloads get distinct names.
            curUpdateApk = Environment.getExternalStorageDirectory().getAbsolutePath();
            curUpdateApk = curUpdateApk + File.separator + "fruit_"
                    + System.currentTimeMillis() + ".apk";
            request.setDestinationUri(Uri.fromFile(new File(curUpdateApk)));
            request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setTitle("应用更新");
            // 加入下载队列
            enqueue = dm.enqueue(request);
        }
        else
        {
            // Nothing is enqueued on this path, so no completion broadcast matches and no install
            // follows.
            Log.i("apk", "没有SD卡");
        }

    }

    /**
     * 开始下载
     * @param context
     * @param downUrl 下载地址
     */
    public static void startDownload(Context context, String downUrl)
    {
        // Each call reaches onStartCommand; an already running instance is reused rather than
        // recreated.
        Intent service = new Intent(context, DownloadService.class);
        service.putExtra("downUrl", downUrl);
        context.startService(service);
    }

    public static void install(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apkFile = new File(curUpdateApk);
        // On a mismatch it only logs and returns, so the installer is never opened.
        if (!hasSameSignature(context, apkFile))
        {
            Log.i("apk", "安装包签名不一致");
            return;
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From N (API 24) on, a file URI handed to another app throws, so those use a content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // The authority string must match a FileProvider registered under that name, or
            // getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(context,
                    "cn.mivetia.fruit.dc.fileprovider",
                    apkFile);
            // Lets the receiving installer read the content URI without holding storage permission
            // itself.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        }
        else
        {
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");

        }
        context.startActivity(intent);
    }

    private static boolean hasSameSignature(Context context, File apkFile)
    {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        // A null result means the file could not be parsed as a package; any of these cases blocks
        // installation.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0)
        {
            return false;
        }
        try
        {
            PackageInfo own = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0)
            {
                return false;
            }
            // Compared as sets, so order is ignored: own {A} against archive {A, B} gives false,
            // against {A} gives true.
            return new HashSet<Signature>(Arrays.asList(own.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the running package cannot be looked up, the signatures count as different.
            return false;
        }
    }

}
