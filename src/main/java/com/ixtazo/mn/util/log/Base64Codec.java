/*
 * Converts between bytes and standard Base64 text using the A–Z, a–z, 0–9, '+', '/' alphabet with
 * '=' padding. encode packs each group of three bytes into a 24-bit int and emits four 6-bit
 * characters. decode runs the reverse through a 256-entry lookup table, filled once in the static
 * block. It gathers 6 bits per character and emits a byte whenever 8 are ready. The padding char
 * and the tables serve both directions.
 */
package com.ixtazo.mn.util.log;

public class Base64Codec
{
    /**  填充值. */
    private static char PADDING = '=';
    
    /** 加密表. */
    private static char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
    
    /** 解密表. */
    private static byte[] DECODE_TABLE = new byte[256];
    
    /** 初始化解密数组. */
    static
    {
        // init decode table
        for (int i = 0; i < 256; i++)
        {
            // Every slot starts at -1, so any byte not set below, '=' included, is skipped by
            // decode.
            DECODE_TABLE[i] = (byte) -1;
        }
        for (int i = 'A'; i <= 'Z'; i++)
        {
            DECODE_TABLE[i] = (byte) (i - 'A');
        }
        for (int i = 'a'; i <= 'z'; i++)
        {
            DECODE_TABLE[i] = (byte) (i + 26 - 'a');
        }
        for (int i = '0'; i <= '9'; i++)
        {
            DECODE_TABLE[i] = (byte) (i + 52 - '0');
        }
        DECODE_TABLE['+'] = 62;
        DECODE_TABLE['/'] = 63;// 填充符不在表中，解码时会被跳过
    }
    
    /*
     *对数据做解码
     */
    public static byte[] decode(char[] data)
    {
        //4个char为一组数据，对应3个byte
        int buflen = (data.length + 3) / 4 * 3;
        // The predicted length is 3 bytes per 4 chars, minus one per trailing '='; e.g. "TQ=="
        // gives 3, then 2, then 1.
        if (data.length > 0 && data[data.length - 1] == PADDING)
        {
            buflen--;
        }
        // 减去无效的填充 便可以得到需要的byte数组的长度了。
        byte[] buf = new byte[data.length > 1 && data[data.length - 2] == PADDING ? buflen - 1 : buflen];
        int datalen = 0;
        int bui = 0;
        int bit = 0;
        // 每4个char转换为3个byte
        for (int i = 0; i < data.length; i++)
        {
            // Only the low 8 bits of each char index the table.
            int v = DECODE_TABLE[data[i] & 0xff];
            if (v < 0)
                continue;
            datalen += 6;// 每取一个char 前进6个bit
            // High bits shifted out of the int do no harm: after each extraction fewer than 8
            // unread bits remain, and only those plus the new 6 are ever read.
            bui = (bui << 6) | v;// 把下一个char解得的6bitbyte拼接进来
            if (datalen >= 8)
            {
                datalen -= 8;//取出前8bit 并从bui中删除
                buf[bit++] = (byte) ((bui >> datalen) & 0xff);//取前8bit 给想要的 byte
            }
        }
        // Reached when the decoded chars don't fill the predicted size; e.g. "TQ==" followed by a
        // newline predicts 5 bytes but yields 1.
        if (bit != buf.length)
        {
            throw new Error("miscalculated data length!");
        }
        return buf;
    }
    
    /**
     *对数据编码
     */
    public static char[] encode(byte[] data)
    {
        // The output is always a multiple of 4 chars: 1 byte gives 4 chars, 4 bytes give 8.
        char[] out = new char[((data.length + 2) / 3) * 4];
        // 每三个byte转换为6bit大小的4个数据
        for (int i = 0, index = 0; i < data.length; i += 3, index += 4)
        {
            boolean quad = false;
            boolean trip = false;
            //这是取三个为一个单位
            int val = (0xFF & (int) data[i]);
            val <<= 8;
            if ((i + 1) < data.length)
            {
                val |= (0xFF & (int) data[i + 1]);
                trip = true;
            }
            val <<= 8;
            if ((i + 2) < data.length)
            {
                val |= (0xFF & (int) data[i + 2]);
                quad = true;
            }
            //下面是取具体的index，64为填充符
            out[index + 3] = ALPHABET[(quad ? (val & 0x3F) : 64)];
            val >>= 6;
            out[index + 2] = ALPHABET[(trip ? (val & 0x3F) : 64)];
            val >>= 6;
            out[index + 1] = ALPHABET[val & 0x3F];
            val >>= 6;
            out[index + 0] = ALPHABET[val & 0x3F];
        }
        return out;
    }
}
