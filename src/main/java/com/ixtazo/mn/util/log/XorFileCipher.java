/*
 * Scrambles a file in place by XOR-ing every byte with the low 8 bits of its offset inside a
 * 32768-byte block, working through memory-mapped chunks of the file. XOR with the same value
 * undoes itself, so encryptFile and decryptFile run the identical transform and each reverses the
 * other. Running either one twice also restores the file. An optional ProgressListener is called
 * after every byte.
 */
package com.ixtazo.mn.util.log;

import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 简单的文件异或加密和解密
 */
public class XorFileCipher
{
    /** 每次映射处理的块大小. */
    private static final int Increment = 32768;

    /** 加密文件 */
    public static boolean encryptFile(String fname, ProgressListener proListener)
    {
        try
        {
            long time = System.currentTimeMillis();
            File f = new File(fname);
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            long length = raf.length();
            FileChannel fc = raf.getChannel();
            // E.g. a 70000-byte file gives two full chunks and a 4464-byte tail.
            long count = length / Increment;//可以整除的次数
            long left = length % Increment;//余下的部分
            
            for (int i = 0; i < count; i++)
            {
                // Each chunk is mapped read-write at its own offset, so changes go straight into
                // the file.
                MappedByteBuffer mbb =
                    fc.map(FileChannel.MapMode.READ_WRITE, i * Increment, Increment);
                int vv;
                for (int j = 0; j < Increment; j++)
                {
                    vv = mbb.get(j);
                    // The cast keeps the low 8 bits of vv ^ j. Since 32768 is a multiple of 256, j
                    // mod 256 equals the absolute file offset mod 256; e.g. offset 300 is XOR-ed
                    // with 44.
                    mbb.put(j, (byte) (vv ^ j));
                    if (proListener != null)
                    {
                        // Called once per byte with the absolute offset, so the last call reports
                        // length - 1, not length.
                        proListener.onProgress(i * Increment + j, length);
                    }
                }
                // force writes the chunk's changes to storage; clear only resets position and
                // limit and leaves the data and the mapping as they are.
                mbb.force();
                mbb.clear();
            }
            //处理余下的内容
            MappedByteBuffer mbb =
                fc.map(FileChannel.MapMode.READ_WRITE, Increment * count, left);
            int vv;
            for (int j = 0; j < left; j++)
            {
                vv = mbb.get(j);
                mbb.put(j, (byte) (vv ^ j));
                if (proListener != null)
                {
                    proListener.onProgress(j + Increment * count, length);
                }
            }
            mbb.force();
            mbb.clear();
            fc.close();
            raf.close();
            // Whole seconds by integer division, so a run under one second logs 0s.
            time = (System.currentTimeMillis() - time)/1000;
            Log.d("加密用时：", time +"s");
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any I/O or mapping failure returns false, and bytes already rewritten stay changed.
            return false;
        }
    }

    /** 解密文件 */
    public static boolean decryptFile(String fname, ProgressListener proListener)
    {
        try
        {
            long time = System.currentTimeMillis();
            File f = new File(fname);
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            long length = raf.length();
            FileChannel fc = raf.getChannel();
            long count = length / Increment;//可以整除的次数
            long left = length % Increment;//余下的部分
            
            for (int i = 0; i < count; i++)
            {
                MappedByteBuffer mbb =
                    fc.map(FileChannel.MapMode.READ_WRITE, i * Increment, Increment);
                int vv;
                for (int j = 0; j < Increment; j++)
                {
                    vv = mbb.get(j);
                    // The same XOR as in encryptFile, which is its own inverse.
                    mbb.put(j, (byte) (vv ^ j));
                    if (proListener != null)
                    {
                        proListener.onProgress(i * Increment + j, length);
                    }
                }
                mbb.force();
                mbb.clear();
            }
            //处理余下的内容
            MappedByteBuffer mbb =
                fc.map(FileChannel.MapMode.READ_WRITE, Increment * count, left);
            int vv;
            for (int j = 0; j < left; j++)
            {
                vv = mbb.get(j);
                mbb.put(j, (byte) (vv ^ j));
                if (proListener != null)
                {
                    proListener.onProgress(j + Increment * count, length);
                }
            }
            mbb.force();
            mbb.clear();
            fc.close();
            raf.close();
            time = (System.currentTimeMillis() - time)/1000;
            Log.d("解密用时：", time +"s");
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
                                                                                                     
    /**
     * Gets progress as a byte offset and the total file length.
     */
    public interface ProgressListener
    {
        /**
         * Invoked on the calling thread, inside the per-byte loop.
         */
        public void onProgress(long progress, long max);
    }
}
