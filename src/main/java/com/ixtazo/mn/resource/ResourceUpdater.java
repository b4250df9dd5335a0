/*
 * Walks the download entries in an AppConfig and, for each entry whose local file size differs
 * from the expected size, clears the app cache and starts a download into a directory chosen by
 * file extension. Entries whose name would resolve outside that directory are logged and skipped.
 * Downloads finish in OkHttp callbacks, so the method returns before any file arrives, and only
 * failures are reported, through the log and a toast.
 */
package com.ixtazo.mn.resource;

import android.content.Context;

import com.ixtazo.mn.core2.AppConfig;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.core2.CacheManager;
import com.ixtazo.mn.file.FileUtils;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;

import java.io.File;
import java.io.IOException;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import okhttp3.Call;

/**
 * 资源更新器
 */
public class ResourceUpdater {

    public static void updateResources(AppConfig config, Context context) {

        try {
            for (int i = 0; i < config.downloadEntries.size(); i++) {

                String downUrl = config.downloadEntries.get(i).url;
                String fname = config.downloadEntries.get(i).fileName;
                String fName = (new File(fname)).getName();
                // 文件扩展名
                String fEx = fName.substring(fName.lastIndexOf(".") + 1);
                String baseDir = AppManager.commonDir + "/";
                File tessdata = new File(AppManager.commonDir + "/tessdata/");
                if(!tessdata.exists()){
                    // mkdir creates only the last level, so this succeeds only when commonDir
                    // itself exists.
                    tessdata.mkdir();
                }
                if(fEx.equals("tflite")){
                    baseDir = AppManager.commonDir + "/tf/";
                }else if(fEx.equals("traineddata")){
                    baseDir = AppManager.commonDir + "/tessdata/";
                }
                // Rejects a name such as "../x" that resolves outside baseDir, before the name is
                // used in any path.
                if (!isInsideDir(baseDir, fname)) {
                    Logger.writeLog("资源文件路径无效：" + fname);
                    continue;
                }
                String fPath = baseDir + fname;
                // Unboxing a null size throws; the outer catch logs it, and the remaining entries
                // are skipped as well.
                int fSize = config.downloadEntries.get(i).size;
                if (FileUtils.isSizeChanged(fPath, fSize)) {
                    // 清除缓存
                    CacheManager.clearAppCache(context);
                    // 下载目录
                    String downloadDir = AppManager.commonDir;
                    if(fEx.equals("tflite") || fEx.equals("traineddata")){
                        downloadDir = baseDir;
                    }
                    // The file is written to downloadDir plus fname, the same place fPath checked,
                    // because baseDir is just commonDir for other extensions.
                    OkHttpUtils.get().url(downUrl).build().execute(new FileCallBack(downloadDir, fname) {
                        @Override
                        public void onError(Call call, Exception e, int i) {
                            Logger.writeLog("P3-资源下载失败！"+e.toString());
                            ToastUtils.showLongToast(context,"网络异常，资源下载失败！");
                        }
                        @Override
                        public void onResponse(File file, int i) {
                        }
                    });
                }
            }
        }catch (Exception e){
            Logger.writeLog("更新3-更新字体包出错："+e);
        }
    }

    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            // Appending the separator stops a sibling such as .../tfx from passing as inside
            // .../tf.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }
}
