/*
 * Builds an invitation QR code for the current user and lets them share it as an image. onCreate
 * encodes ChannelUrls.channelRegUser plus "?sides=" and the user id, using the app icon as a logo,
 * then adds captions and shows the result. shareImg first writes that bitmap to myercode.jpg, in a
 * "syy" folder on external storage when it is mounted or otherwise the app's files directory. It
 * then offers the last file in that folder to other apps through an ACTION_SEND chooser with a
 * file Uri.
 */
package com.ixtazo.mn.activity.channel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.TitleActivity;
import com.ixtazo.mn.core.UserSession;
import com.ixtazo.mn.util.bitmap.QrBitmaps;
import com.ixtazo.mn.util.dtools.ToastUtils;
import com.ixtazo.mn.util.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 分销二维码生成页
 */

public class ErcodeActivity extends TitleActivity {

    private String tipTitle="提示";
    private ImageView imageView;
    private Bitmap qrBitmap;
    /**
     * Set in onCreate, and read by shareFromStorage and shareLatestImage, so both must run after
     * onCreate.
     */
    private Context context;
    private String lastImagePath="";


    //从手机存储中分享生成的二维码
    private void shareFromStorage() {
        File path = null;
        try {
            // This test must match the one in saveErcode. Both pick the external "syy" folder or
            // getFilesDir, so the share step reads the folder the save step wrote.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String tmpPath = Environment.getExternalStorageDirectory()
                        .toString() + File.separator + "syy";
                Log.e("二维码" + "1", tmpPath);
                path = new File(tmpPath);
            } else {
                String cachePath = context.getFilesDir()
                        .getAbsolutePath();
                Log.e("二维码" + "2", cachePath);
                path = new File(cachePath);
            }
            shareLatestImage(path);

        } catch (Exception e) {
            // Any exception while choosing the folder or sharing lands here and asks the user to
            // take a screenshot instead.
            ToastUtils.showLongToast(ErcodeActivity.this, "请手动截屏后分享");
            e.printStackTrace();
            Logger.writeLog("Ercode err="+ e);
        }
    }

    //第一步：保存邀请二维码
    public static void saveErcode(Context context, Bitmap bitmap) {
        File path;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = new File(Environment.getExternalStorageDirectory(), "syy");
            if (!path.exists()) {
                path.mkdir();
            }
        } else {
            path = context.getFilesDir();
        }
        writeJpeg(context, bitmap, path);
    }

    //第二步：保存生成的jpg图片
    private static void writeJpeg(Context context, Bitmap bitmap, File path) {
        // Each save overwrites the same myercode.jpg instead of adding a new file.
        File file = new File(path, "myercode.jpg");
        Log.e("", "图片已保存:" + path);
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    //第三步：分享目录中最后一个文件
    private void shareLatestImage(File path) {
        File[] files = path.listFiles();
        // listFiles returns null, not an empty array, when the path is not a readable directory.
        // That case throws here and is caught in shareFromStorage.
        if (files.length == 0){
            Toast.makeText(context, "请先在侧边栏二维码处生成二维码", Toast.LENGTH_SHORT).show();
            return;
        }
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < files.length; i++) {
            paths.add(files[i].getPath());
        }
        int size = paths.size();
        Log.e(tipTitle,"size:"+size);
        if (size == 0) {
            Toast.makeText(context, "请先在侧边栏二维码处生成二维码", Toast.LENGTH_SHORT).show();
            return;
        }
        // The last entry of the listing is shared. When the folder contains only myercode.jpg,
        // that is the file just written.
        lastImagePath = paths.get(size - 1);
        Log.e(tipTitle,"path:"+lastImagePath);
        Uri uri = Uri.fromFile(new File(lastImagePath));
        Log.e("share", "uri:" + uri);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/*");
        startActivity(Intent.createChooser(intent, "分享到"));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ercode);
        setTitle("分销二维码");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);

        context = this;

        //解决android7.0分享图片时问题
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        imageView = (ImageView) findViewById(R.id.ercode_fx);
        int QR_WIDTH=500;
        int QR_HEIGHT=500;
        Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.icon_app);
        int numb = Integer.valueOf(UserSession.getUserId(this));
        // For user id 1234 the code encodes channelRegUser + "?sides=1234". Integer.valueOf throws
        // NumberFormatException on a non-numeric id, which stops onCreate.
        qrBitmap = QrBitmaps.createQrCode(ChannelUrls.channelRegUser+"?sides="+numb, QR_WIDTH, QR_HEIGHT, "UTF-8", "H", "1", Color.BLACK, Color.WHITE, logo, 0.2F);
        // Each draw call's result replaces qrBitmap. The caption with the user id is therefore
        // drawn onto an image that already carries the bottom caption.
        qrBitmap = QrBitmaps.drawTextBelow(qrBitmap, "手机扫描二维码，注册成为新会员");
        qrBitmap = QrBitmaps.drawTextAbove(qrBitmap, "大家乐推荐码："+numb);
        imageView.setImageBitmap(qrBitmap);
    }


    public void shareImg(View view) {
        // Saving must come first because the share step reads the image back from disk, not from
        // qrBitmap.
        saveErcode(this, qrBitmap);
        shareFromStorage();
    }
}
