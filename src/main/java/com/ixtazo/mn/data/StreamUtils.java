/*
 * Reads an input stream to its end into memory and returns the bytes as a string, closing both the
 * caller's stream and its own buffer once reading succeeds.
 */
package com.ixtazo.mn.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * @Description:
 * 流管理工具
 */
public class StreamUtils {
    /**
     *
     * @param is 传入输入流
     * @return 返回一个字符串
     */
    public static String readStream(InputStream is) {
        // 在内部创建一个内存流对象
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int temp = -1; // 记录读取到的字节
        byte[] buffer = new byte[1024];
        try {
            // read reports how many bytes it filled, which can be fewer than 1024, so only that
            // many are copied on each pass.
            while ((temp = is.read(buffer)) != -1) {
                stream.write(buffer, 0, temp);
            }
            byte[] data = stream.toByteArray(); // 将缓冲区的数据取出
            stream.close(); // 关闭输入输出流
            is.close();
            // Decoded with the platform default charset; when any read fails, null is returned
            // instead.
            return new String(data);// 将数据转换成字符串
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
