package com.valderia.core.utils.app;

import java.io.RandomAccessFile;

import org.json.JSONObject;

/**
 * 获取apk中 APK Signing Block中自定义的json.
 */
public class ApkUtils {
	private ApkUtils() {}

	private static final String TAG = "ApkUtils";

	/**
	 * 1.获取central directory的offset，定位到Apk Signing Block
	 * 2.依赖于binaryUtils获取自定义的json
	 */

	// Description of the EOCD record format, where all numeric fields are
	// unsigned and all fields are little-endian:
	// * 4 bytes (signature = 0x06054b50)
	// * 2 bytes (number of this disk)
	// * 2 bytes (disk where central directory starts)
	// * 2 bytes (number of central directory records on this disk)
	// * 2 bytes (total number of central directory records)
	// * 4 bytes (size of central directory, in bytes)
	// * 4 bytes (offset of start of central directory, in bytes)
	// * 2 bytes (comment length, in bytes)
	// * (variable size) comment
	// >>> Signature
	private static long findEocdOffset(String apkFilePath) {
		// Returns the offset of the EOCD signature, or -1 if it is not found or any I/O error
		// occurs. The scan moves back one byte per seek from the position that applies with no
		// comment.
		try (RandomAccessFile raf = new RandomAccessFile(apkFilePath, "r")) {
			// 没有注释时，offset = 文件总长度 - 0x16
			long fileLength = raf.length();
			// 0x16 is 22 bytes, the EOCD size with an empty comment, so with no comment the
			// signature starts here.
			long offset = fileLength - 0x16;
			raf.seek(offset);
			byte[] buffer4 = new byte[4];
			raf.readFully(buffer4);
			if (BinaryUtils.byteArrayToLong(buffer4) == 0x06054b50) {
				raf.close();
				return offset;
			}

			while (--offset >= 0) {
				raf.seek(offset);
				raf.readFully(buffer4);
				if (BinaryUtils.byteArrayToLong(buffer4) == 0x06054b50) {
					raf.close();
					return offset;
				}
			}
			raf.close();
			return -1;
		} catch (Exception ignored) {
		}
		return -1;
	}

	/**
	 * @param apkFilePath
	 *            apk 文件路径
	 * @return 自定义的 json，读取失败时返回 null
	 */
	public static JSONObject getChannelExtendObject(final String apkFilePath) {
		// Returns the value of the ID-value pair with id 0x66888888, parsed as JSON. Returns null
		// when the signing block or that pair is absent, or on any error.
		long eocdOff = findEocdOffset(apkFilePath);
		final int uint32Length = 4;
		try (RandomAccessFile raf = new RandomAccessFile(apkFilePath, "r")) {

			// EOCD + 16 holds the 4-byte little-endian offset of the central directory.
			raf.seek(eocdOff + 0x10);
			byte[] buffer4 = new byte[uint32Length];
			raf.readFully(buffer4);
			int off = ((buffer4[0] & 0xFF) | ((buffer4[1] & 0xFF) << 8)
					| ((buffer4[2] & 0xFF) << 16) | ((buffer4[3] & 0xFF) << 24));
			long centralDirOff = off;

			// 拿到了central dir.，APK Signing Block 紧挨在它前面
			// 定位下，方便下一步计算
			raf.seek(centralDirOff);
			// The signing block ends with a 16-byte magic directly before the central directory.
			// An 8-byte block size comes before the magic.
			raf.seek(centralDirOff - 0x10);
			byte[] buffer16 = new byte[16];
			raf.readFully(buffer16);
			String magic = new String(buffer16);
			if (!magic.equals("APK Sig Block 42")) {
				raf.close();
				return null;
			}
			raf.seek(centralDirOff - 0x18);
			byte[] buffer8 = new byte[8];
			raf.readFully(buffer8);
			// That size excludes the block's leading 8-byte size field, so this lands on the first
			// pair. For example, size 0x1000 with the directory at 0x20000 puts the pairs at
			// 0x1F000.
			raf.seek(centralDirOff - BinaryUtils.byteArrayToLong(buffer8));

			String result = null;
			// 根据协议获取result
			for (; raf.getFilePointer() < centralDirOff - 0x18;) {
				raf.readFully(buffer8);
				long id_value_size = BinaryUtils.byteArrayToLong(buffer8);
				long id = 0;
				raf.readFully(buffer4);
				id = BinaryUtils.byteArrayToLong(buffer4);

				byte[] byteValue = new byte[(int) (id_value_size - 4)];
				raf.readFully(byteValue);
				final int cId = 0x66888888;
				if (id == cId) {
					result = new String(byteValue);
				}
			}

			raf.close();
			if (result != null) {
				return new JSONObject(result);
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

}
