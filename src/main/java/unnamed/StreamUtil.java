/*
 * Byte-level stream helpers for a CRLF line protocol: reading and writing single lines, copying a
 * stream to its end, and copying a fixed number of bytes. None of them closes the streams it is
 * given.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
	private final static String TAG = StreamUtil.class.getSimpleName();
	
	/**
	 * 从InputStream读取一行字符串
	 * @return   不含结尾\r\n的一行字符串,读取出错时返回null
	 */
	public static String readLine(InputStream inputStream) {
		// Reads one byte at a time until CR LF. It returns "" for an immediate end of stream or a
		// bare CRLF, the bytes so far when the stream ends without CRLF, and null only on
		// IOException.
		int count = 0;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			char pre = 0;
			while (true) {
				int i = inputStream.read();
				if (i == -1) {
					if (count > 0) {
						byte[] data = baos.toByteArray();
						// The bytes are decoded with the platform default charset.
						return new String(data);
					} else {
						
						return "";
					}
				}
				char c = (char) i;
				count++;
				baos.write(c);
				// Only CR directly followed by LF ends a line; a lone LF is kept in the result.
				// Example: "ab\r\n" reaches count 4 and returns "ab".
				if (pre == '\r' && c == '\n') {
					if (count > 2) {
						byte[] data = baos.toByteArray();
						return new String(data, 0, data.length - 2);
					} else {
						return "";
					}
				}
				pre = c;
			}
		} catch (IOException e) {
			Logger.verbose(TAG, "readLine", e);
		}
		return null;
	}
	
	/**
	 * 向OutputStream写入一行字符串
	 */
	public static boolean writeLine(OutputStream outputStream, String string) {
		if(outputStream == null || string == null) {
			Logger.debug(TAG, "writeLine 发生错误,socket已关闭或string为null,");
			return false;
		}
		// The CRLF terminator is appended here, and the text is encoded with the platform default
		// charset.
		String line = string + "\r\n";
		try {
			outputStream.write(line.getBytes());
			return true;
		} catch (IOException e) {
			Logger.error(TAG, "writeString error,string=" + string);
			return false;
		}
	}
	
	/**
	 * 把InputStream的所有内容拷贝到OutputStream中
	 */
	public static void copy(InputStream in, OutputStream out)  throws IOException {
		byte[] bs = new byte[1024 * 10];
		int count = 0;
		// Copies in 10 KB chunks until read returns -1.
		while ((count = in.read(bs)) != -1) {
			out.write(bs, 0, count);
		}
		out.flush();
	}
	
	/**
	 * 从inputStream读取length长度的字节写入outputStream中
	 */
	public static void copyLimited(InputStream in, OutputStream out, long length)  throws IOException {
		long readLength = length;
		while (readLength > 0) {
			// The buffer shrinks for the final chunk so the copy never reads past length. Example:
			// length 25000 with full reads gives 10240, 10240, then 4520. If the stream ends
			// early, fewer bytes are copied and no exception is thrown.
			byte[] bs = readLength < 10240 ? new byte[(int)readLength] : new byte[10240];
			int count = in.read(bs);
			if (count < 0) {
				break;
			}
			readLength -= count;
			out.write(bs, 0, count);
		}
		out.flush();
	}
}
