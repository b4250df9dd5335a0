package com.ixtazo.mn.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;

import com.ixtazo.mn.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包，完成后打开安装界面；setSendBroadcast(true) 时把进度以广播发出
 * （ACTION_START、ACTION_UPDATE、ACTION_FINISHED、ACTION_ERROR）。
 */
public class UpdateService extends Service {
    public static final String KEY_URL = "downloadUrl";
    public static final String KEY_ICON = "icon";
    public static final String KEY_BROADCAST = "isSendBroadcast";
    public static final String KEY_PROGRESS = "progress";

    private boolean sendBroadcast;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final String url = intent.getStringExtra(KEY_URL);
        sendBroadcast = intent.getBooleanExtra(KEY_BROADCAST, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File apk = download(url);
                if (apk != null) {
                    install(apk);
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private File download(String url) {
        send("ACTION_START", 0);
        try {
            File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            File apk = new File(dir, "update.apk");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            long total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(apk);
            byte[] buf = new byte[8192];
            long done = 0;
            int lastProgress = -1;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                done += len;
                int progress = total > 0 ? (int) (done * 100 / total) : 0;
                if (progress != lastProgress) {
                    lastProgress = progress;
                    send("ACTION_UPDATE", progress);
                }
            }
            out.close();
            in.close();
            conn.disconnect();
            send("ACTION_FINISHED", 100);
            return apk;
        } catch (Exception e) {
            Logger.writeLog("安装包下载失败！" + e);
            send("ACTION_ERROR", 0);
            return null;
        }
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void send(String action, int progress) {
        if (sendBroadcast) {
            Intent intent = new Intent(action);
            intent.setPackage(getPackageName());
            intent.putExtra(KEY_PROGRESS, progress);
            sendBroadcast(intent);
        }
    }

    public static class Builder {
        private final String downloadUrl;
        private int icon;
        private boolean isSendBroadcast;

        private Builder(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public static Builder create(String downloadUrl) {
            return new Builder(downloadUrl);
        }

        public Builder setIcon(int icon) {
            this.icon = icon;
            return this;
        }

        public Builder setSendBroadcast(boolean isSendBroadcast) {
            this.isSendBroadcast = isSendBroadcast;
            return this;
        }

        public void build(Context context) {
            Intent intent = new Intent(context, UpdateService.class);
            intent.putExtra(KEY_URL, downloadUrl);
            intent.putExtra(KEY_ICON, icon);
            intent.putExtra(KEY_BROADCAST, isSendBroadcast);
            context.startService(intent);
        }
    }
}
