/*
 * Appends timestamped messages to one text file per day in AppConfig.logDir and passes other
 * messages to Android's Logcat. writeLog and writeLogRaw both name the file after today's date and
 * create it through createFile and makeDirectory. They append by seeking a RandomAccessFile to the
 * end, and differ only in the trailing line break.
 */
package com.ixtazo.mn.util.log;

import android.util.Log;

import com.ixtazo.mn.core.AppConfig;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志写入工具，按日期追加写入日志文件
 */
public class Logger
{
    public static File createFile(String folderPath, String mFileName) {
        File myCaptureFile = null;
        // makeDirectory creates only the last folder level, so createNewFile fails, and the
        // failure is only printed, when parent folders are missing.
        makeDirectory(folderPath);
        try {
            // Paths are joined by plain concatenation, so folderPath must end with a separator.
            myCaptureFile = new File(folderPath + mFileName);
            if (!(myCaptureFile.exists())){
                myCaptureFile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return myCaptureFile;
    }
    
    public static String currentTimestamp()
    {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
        // across threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        return formatter.format(curDate);
    }
    
    public static void writeLog(String message)
    {
        String folderPath =  AppConfig.logDir;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date();
        String fileName = formatter.format(curDate) + ".txt";
        createFile(folderPath, fileName);
        String path = folderPath + fileName;
        // Each entry is a leading newline, the timestamp, a full-width colon, the message, then
        // CRLF.
        String lastLog = "\n" + currentTimestamp() + "：" + message + "\r\n";
        
        try
        {
            File file = new File(path);
            // Reached when createFile could not make the file; mkdirs then creates any missing
            // parents that makeDirectory could not.
            if (!file.exists())
            {
                Log.d("TestFile", "Create the file:" + path);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            RandomAccessFile mm = null;
            // Mode rwd writes file content to storage synchronously on each write, and seeking to
            // the length makes every write an append.
            mm = new RandomAccessFile(file, "rwd");
            mm.seek(file.length());
            // Encoded in the platform default charset.
            mm.write(lastLog.getBytes());
            mm.close();
        }
        catch (Exception e)
        {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }
    
    public static void writeLogRaw(String message)
    {
        String folderPath =  AppConfig.logDir;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date curDate = new Date();
        String fileName = formatter.format(curDate) + ".txt";
        createFile(folderPath, fileName);
        String path = folderPath + fileName;
        // Same as writeLog but without the trailing CRLF, so only the next entry's leading newline
        // separates the two.
        String lastLog = "\n" + currentTimestamp() + "：" + message;
        
        try
        {
            File file = new File(path);
            if (!file.exists())
            {
                Log.d("TestFile", "Create the file:" + path);
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            RandomAccessFile mm = null;
            mm = new RandomAccessFile(file, "rwd");
            mm.seek(file.length());
            mm.write(lastLog.getBytes());
            mm.close();
        }
        catch (Exception e)
        {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }
    
    public static void logError(String name, String error)
    {
        Log.e(name, error);
    }
    
    /**
     * 传递路径，创建文件夹
     */
    public static void makeDirectory(String filePath)
    {
        File file = null;
        try
        {
            file = new File(filePath);
            if (!file.exists())
            {
                // The return value is ignored; a missing parent makes mkdir fail without any log.
                file.mkdir();
            }
        }
        catch (Exception e)
        {
            Log.i("error:", e + "");
        }
    }  
    
    public static void logInfo(String name, String error)
    {
        Log.i(name, error);
    }
}
