/*
 * Little-endian conversion between longs and byte arrays, plus a file copy through NIO channels.
 */
package com.valderia.core.utils.app;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BinaryUtils {
  private BinaryUtils() {

  }

  /**
   * Copies in 16 KB chunks: each read fills the buffer, flip exposes the bytes read for writing,
   * and clear readies the buffer for the next read. Returns false on any exception, and the
   * finally block closes both streams either way.
   */
  public static boolean copyFile(String fromFile, String toFile) {
    FileInputStream ins = null;
    FileOutputStream outs = null;
    try {
      ins = new FileInputStream(fromFile);
      outs = new FileOutputStream(toFile);
      FileChannel in = ins.getChannel();
      FileChannel out = outs.getChannel();
      ByteBuffer dst = ByteBuffer.allocateDirect(16384);// 16kb
      while (in.read(dst) != -1) {
        ((Buffer) dst).flip();
        out.write(dst);
        ((Buffer) dst).clear();
      }
      in.close();
      out.close();
      ins.close();
      out.close();
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      try {
        if (ins != null) ins.close();
        if (outs != null) outs.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Byte i is weighted by 256 to the power i, so {0x01, 0x02} gives 0x0201 = 513. An empty array
   * gives 0.
   */
  public static long byteArrayToLong(byte[] src) {
    long ans = 0;
    for (int i = 0; i < src.length; i++) {
      ans += (long) (src[i] & 0xff) << (i * 8);
    }
    return ans;
  }

  /**
   * @param src
   * @param desti
   *            desti一定程度上表示目标字节数组的长度
   */
  public static void longToByteArray(long src, byte[] desti) {
    // Inverse of byteArrayToLong, writing the low byte first. Bytes past desti.length are dropped,
    // so 513 written into a one-byte array gives {0x01}.
    for (int i = 0; i < desti.length; i++) {
      desti[i] = (byte) ((src >> (i * 8)) & 0xff);
    }
  }
}
