/*
 * Counts .traineddata files in one directory and checks that count against an expected resource
 * count. It also empties the app's internal cache directory and, when external storage is mounted,
 * the external one, deleting depth-first.
 */
package com.ixtazo.mn.core2;

import android.content.Context;
import android.os.Environment;

import com.ixtazo.mn.util.log.Logger;

import java.io.File;

public class CacheManager {
	public static int countTrainedData(String path){
		int count = 0;
        try{
            File dir = new File(path);
            // A missing path or a plain file gives 0, and subdirectories are skipped rather than
            // searched.
            if (!dir.isDirectory()) return count;
            File[] files = dir.listFiles();
            if (files == null || files.length <= 0) return count;
            for(File file : files){
                if (file.isDirectory()) continue;
                if (file.getName().endsWith(".traineddata")) count++;
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return count;
	}
	
	/**
	 * 删除应用程序缓存
	 */
	public static void clearAppCache(Context context) {
        //删除缓存
		deleteRecursively(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        	deleteRecursively(context.getExternalCacheDir());
        }
	}
	
	/**
	 * 删除文件或者文件夹
	 */
	private static boolean deleteRecursively(File file) {
		if (file == null) return true;
		if (file.isDirectory()) {
            String[] children = file.list();
	        // Children go first because File.delete removes only empty directories; the first
	        // child that fails stops the walk with false.
	        for (int i=0; i<children.length; i++) {
	        	boolean success = deleteRecursively(new File(file, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
        }
        return file.delete();
	}
	
	public static boolean checkResourceCount(String dirName, int resCount){
		boolean bResult = true;
		try {
			int trainedCount = countTrainedData(dirName);
			// Only a shortfall with both counts positive fails: 3 found against 5 expected gives
			// false, while 0 found or a resCount of 0 gives true.
			if (trainedCount > 0 && resCount > 0) {
				if (trainedCount < resCount) {
					bResult = false;
					Logger.writeLog("P5-资源个数！" + trainedCount + "," + resCount);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bResult;
	}
}
