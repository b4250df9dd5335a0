/*
 * Builds an invitation QR code for the signed-in user and lets them share it as an image. onCreate
 * encodes the invite URL with the user id and an app-icon overlay, adds a caption below and an
 * invite-code line above, then shows the result and keeps it in qrBitmap. shareImg writes that
 * bitmap as a JPEG into a folder and then lists the same folder and shares the last file found
 * through a send chooser. The folder is the external "syy" directory when storage is mounted, else
 * the app files directory. Sharing works only because both steps pick the folder by the same
 * mounted check and the save runs first.
 */
package com.ixtazo.mn.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtazo.mn.R;
import com.ixtazo.mn.activity.channel.ChannelUrls;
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
 * 二维码分享
 */
public class PersonErcodeActivity extends TitleActivity {

    private String dialogTitle = "提示";
    private Context context;
    private TextView hintText;
    /**
     * Written only by shareLatestImage, to the path of the file it last handed to the share
     * chooser.
     */
    private String lastPath = "";
    private ImageView ercodeImage;
    /**
     * Set in onCreate with both text lines already drawn; shareImg saves this exact bitmap.
     */
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ercode);
        setTitle("分享有礼");
        showBackwardView(R.string.text_back, true);
        showForwardView(R.string.btn_forward, false);
        hintText = (TextView) findViewById(R.id.txt_u);
        context = this;
        // Installs a VM policy built from a fresh builder, which replaces any earlier VM policy of
        // the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        ercodeImage = (ImageView) findViewById(R.id.ercode_fx);

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon_app);
        // The session id must be a numeric string, or Integer.valueOf throws NumberFormatException
        // and onCreate fails.
        int userId = Integer.valueOf(UserSession.getUserId(this));
        // The user id goes into the sides query parameter; for id 42 the encoded text is inviteUrl
        // + "?sides=42".
        qrBitmap = QrBitmaps.createQrCode(ChannelUrls.inviteUrl +
                "?sides=" + userId, 500, 500, "UTF-8", "H",
                "1", Color.BLACK, Color.WHITE, icon, 0.2F);

        // Each draw call's result replaces qrBitmap, so the invite-code line is added onto the
        // already captioned image.
        qrBitmap = QrBitmaps.drawTextBelow(qrBitmap, "手机扫描二维码，注册成为新会员");
        qrBitmap = QrBitmaps.drawTextAbove(qrBitmap, "大家乐邀请码：" + userId);
        ercodeImage.setImageBitmap(qrBitmap);
    }

    /**
     * Save must come before share, since sharing picks a file from the folder the save wrote into;
     * a failed write is only printed, so sharing may then send an older file or find none.
     */
    public void shareImg(View view){
        saveBitmapToStorage(this, qrBitmap);
        shareSavedErcode();
    }

    /**
     * 查找图片目录并分享其中最后一张图片
     */
    private void shareSavedErcode() {
        File toLoad = null;
        try {
            // Same mounted check as saveBitmapToStorage, so the listed folder is the one just
            // written to.
            if (Environment.getExternalStorageState().equals(
                    android.os.Environment.MEDIA_MOUNTED)) {
                String exDir = Environment.getExternalStorageDirectory()
                        .toString() + File.separator + "syy" ;
                Log.e("二维码1", exDir);
                toLoad = new File(exDir);
            } else {
                String exDir = context.getFilesDir().getAbsolutePath() ;
                Log.e("二维码2", exDir);
                toLoad = new File(exDir);
            }
            // If the folder does not exist, listFiles returns null and shareLatestImage throws;
            // that lands in the catch below, which asks the user to screenshot manually.
            shareLatestImage(toLoad);
        } catch (Exception e) {
            ToastUtils.showLongToast(PersonErcodeActivity.this, "请手动截屏后分享");
            e.printStackTrace();
            Logger.writeLog("Ercode err=" + e);
        }

    }

    /**
     * 保存bitmap到外部存储的syy文件夹，无外部存储时保存到应用目录
     */
    public static void saveBitmapToStorage(Context context, Bitmap bitmap) {
        File dir = null;
        if (Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {
            // The mkdir result is ignored; if the folder cannot be created, the later
            // FileOutputStream throws FileNotFoundException, which writeBitmapJpeg only prints.
            dir = new File(Environment.getExternalStorageDirectory(), "syy");
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
        else {
            dir = context.getFilesDir();
        }
        writeBitmapJpeg(context, bitmap, dir);
    }

    /**
     * write bitmap to file
     */
    private static void writeBitmapJpeg(Context context, Bitmap bitmap,
                                        File floder) {
        // Fixed file name, so each save overwrites the previous code in that folder instead of
        // adding a new file.
        String bitmapName = "myercode.jpg";

        File file = new File(floder, bitmapName);
        Log.e("", "图片已保存:" + floder);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting; write errors are caught below and never
            // reach the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*

    * 分享图片
    */
    public static void shareImageFile(Context context, String path) {
        File file = new File(path);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content URI without holding storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("image/*");
        context.startActivity(Intent.createChooser(intent, "分享到"));
    }

    /**
     * 检索目录下面的图片
     */
    private void shareLatestImage(File filePath){
        // Null when filePath is not a readable directory; the length check then throws and
        // shareSavedErcode's catch handles it.
        File[] listFile = filePath.listFiles();
        if (listFile.length == 0){
            Toast.makeText(context, "请先在侧边栏二维码处生成二维码", Toast.LENGTH_SHORT).show();
            return;
        }else{
            List<String> pathList = new ArrayList<String>();
            for(int i = 0; i < listFile.length; i++){
                pathList.add(listFile[i].getPath());
            }
            int size = pathList.size();
            Log.e(dialogTitle, "size:" + size );
            if (size == 0){
                Toast.makeText(context, "请先在侧边栏二维码处生成二维码", Toast.LENGTH_SHORT).show();
                return;
            }else{
                // Takes the last entry in listFiles order, which is not sorted by date; with only
                // myercode.jpg in the folder that file is the one shared.
                lastPath = pathList.get(size - 1 );
                Log.e(dialogTitle, "path:" + lastPath);
                shareImageFile(context, lastPath);
            }
        }
    }

}
