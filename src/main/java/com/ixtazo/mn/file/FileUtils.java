/*
 * File helpers built on java.io.File: making sure each known project has an empty text file under
 * the common directory, truncating a file, creating a directory, and comparing a file's length
 * with an expected size.
 */
package com.ixtazo.mn.file;

import com.ixtazo.ocr.activity.app.MyApp;
import com.ixtazo.mn.core2.AppManager;
import com.ixtazo.mn.model.ProjectInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

public class FileUtils {

    public static boolean touchProjectFiles() {
        // One file per project, named after p.name. A failure on one file is printed and the loop
        // moves on, so the result is true either way.
        for (ProjectInfo p : MyApp.gameRepository.projects) {
            // Touch the file into existence
            File file = new File(AppManager.commonDir + "/" + p.name + ".txt");

            // Create the file if it does not exists. Otherwise, remove the content of the file
            try {

                if (file.exists()) { // 有就清空
                    clearFile(file);
                } else { // 没有就创建
                    file.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    // 清除文件内容
    public static boolean clearFile(File file) {
        PrintStream ps = null;
        try {
            // Opening a PrintStream on an existing file truncates it to zero length, so the empty
            // print and flush that follow add nothing.
            ps = new PrintStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        ps.print("");
        ps.flush();
        ps.close();
        return true;
    }

    // 确保指定路径的目录存在
    public static boolean ensureDirectory(String path) {
        File folder = new File(path);
        if (!folder.isDirectory()) {
            // The result of mkdirs is not checked, so true comes back even when the directory
            // could not be made.
            folder.mkdirs();
        }
        return true;
    }

    // 判断文件大小是否有变化
    public static boolean isSizeChanged(String path, long size) {
        File file = new File(path);
        // length gives 0 for a missing file, so a missing file counts as changed unless size is 0.
        long fileSize= file.length();
        return (fileSize != size);
    }
}
