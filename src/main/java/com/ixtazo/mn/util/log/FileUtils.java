/*
 * Removes log files and directory trees from local storage. deleteExpiredLogs scans the log
 * directory and deletes entries whose first ten characters differ from today's yyyy-MM-dd date,
 * and it clears the root directory tree each time it does so. The other methods form a small
 * recursive deleter. deletePath dispatches to deleteFile or deleteDirectory, and deleteDirectory
 * calls itself and deleteFile depth-first. Each method catches its own exceptions and reports the
 * outcome as a boolean, or only by printing or logging.
 */
package com.ixtazo.mn.util.log;

import android.util.Log;

import com.ixtazo.mn.core.AppConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件删除类
 */
public class FileUtils
{
    /** 删除日志目录下非当天的日志文件 */
    public static void deleteExpiredLogs()
    {
        try
        {
            String dirPath = AppConfig.logDir;

            File dirFile = new File(dirPath);
            if (!dirFile.exists())
            {
                return;
            }

            String delPrefix = "";

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            delPrefix = sdf.format(new Date());
            // The listing is taken before writeLog below creates today's file, so the logged count
            // may leave it out; that file would survive anyway, since its name starts with today's
            // date.
            File fs[] = dirFile.listFiles();//列出所有文件
            if (fs == null || fs.length == 0)
            {
                return;
            }
            Logger.writeLog("—日志检测— num=" + fs.length + "\n\r");
            for (File file : fs)
            {
                // Names of 10 chars or fewer are never touched; a name like yyyy-MM-dd.txt has 14
                // and is judged by its date part.
                if (file.getName().length() > 10)
                {
                    String dateName = file.getName().substring(0, 10);
                    if (!delPrefix.equals(dateName))
                    {
                        // For a directory this succeeds only when it is empty, and the result is
                        // ignored.
                        file.delete();
                        
                        // The root tree is deleted once per stale entry. After the first pass it
                        // no longer exists, and later calls just print a failure.
                        Log.e("日志删除，", "dateName=" + dateName + ",delPrefix=" + delPrefix);
                        // 删除日志目录下的资源文件
                        deleteDirectory(AppConfig.rootDir);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Logger.writeLog("—日志删除出错—" + e + "\n\r");
            System.out.println("日志删除出错：" + e);
        }

    }

    /**
     * 删除两个路径及两个目录
     * @param rootDir
     * @param rootNotZipDir
     * @param fileName1
     * @param fileNames2
     */
    public static void deleteAll(String rootDir, String rootNotZipDir, String fileName1,
        String fileNames2)
    {
        try
        {
            // A null argument throws from deletePath outside its own try and lands in the catch
            // below, which skips every later deletion; the return values are otherwise ignored.
            deletePath(fileName1);
            deletePath(fileNames2);
            deleteDirectory(rootDir);
            deleteDirectory(rootNotZipDir);
        }
        catch (Exception e)
        {
            Log.e("删除失败", ":::" + e);
        }

    }

    /**
     * 删除文件，可以是单个文件或文件夹
     * 
     * @param filePath
     *            待删除的文件名
     * @return 文件删除成功返回true,否则返回false
     */
    public static boolean deletePath(String filePath)
    {
        // The File is built before the try, so a null path throws NullPointerException to the
        // caller.
        File file = new File(filePath);
        try
        {
            if (!file.exists())
            {
                System.out.println("删除文件失败:" + filePath + "不存在！");
                return false;
            }
            else
            {
                // Anything that exists but is not a regular file is handled as a directory.
                if (file.isFile())
                {
                    return deleteFile(filePath);
                }
                else
                {
                    return deleteDirectory(filePath);
                }
            }
        }
        catch (Exception e)
        {
            System.out.print(e);
            return false;
        }

    }

    /**
     * 删除单个文件
     *
     * @param filePath
     *            被删除文件的文件名
     * @return 文件删除成功返回true,否则返回false
     */
    public static boolean deleteFile(String filePath)
    {
        File file = new File(filePath);
        try
        {
            // Returns true only for an existing regular file that was actually deleted;
            // directories and missing paths give false.
            if (file.exists() && file.isFile())
            {
                if (file.delete())
                {
                    return true;
                }
                else
                {

                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            System.out.print("删除错误：：：" + e);
        }
        return false;
    }

    /**
     * 删除目录及目录下的文件
     * 
     * @param pathName
     *            要删除的目录的文件路径
     * @return 目录删除成功返回true,否则返回false
     */
    public static boolean deleteDirectory(String pathName)
    {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        try
        {
            // E.g. "logs" becomes "logs/"; the trailing separator doesn't change which File is
            // opened.
            if (!pathName.endsWith(File.separator))
            {
                pathName = pathName + File.separator;
            }

            File dirFile = new File(pathName);
            // 如果dir对应的文件不存在，或者不是一个目录，则退出
            if (!dirFile.exists() || !dirFile.isDirectory())
            {
                System.out.println("删除目录失败：" + pathName + "不存在！");
                return false;
            }
            boolean flag = true;
            // 删除文件夹中的所有文件包括子目录
            File[] files = dirFile.listFiles();
            // listFiles returns null on an I/O error; the resulting NullPointerException is caught
            // below and false is returned.
            for (int i = 0; i < files.length; i++)
            {
                // 删除子文件
                if (files[i].isFile())
                {
                    flag = deleteFile(files[i].getAbsolutePath());
                    // Stops at the first failure: what was already deleted stays gone and the rest
                    // stays in place.
                    if (!flag)
                        break;
                }
                // 删除子目录
                else if (files[i].isDirectory())
                {
                    flag = deleteDirectory(files[i].getAbsolutePath());
                    if (!flag)
                        break;
                }
            }
            // The directory itself is removed only after all its children, because File.delete
            // fails on a non-empty directory.
            if (!flag)
            {
                System.out.println("删除目录失败！");
                return false;
            }
            // 删除当前目录
            if (dirFile.delete())
            {
                System.out.println("删除目录" + pathName + "成功！");
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
}
