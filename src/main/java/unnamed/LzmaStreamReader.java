/*
 * Reads an LZMA stream header in the constructor: 5 property bytes, then the uncompressed size as
 * 8 little-endian bytes. decodeTo then runs the SevenZip Decoder on the rest of the same stream.
 * Because the constructor consumes the first 13 bytes, the stream must start at the header, and
 * decodeTo must follow on the same, unread stream.
 */
package unnamed;

import SevenZip.Compression.LZMA.Decoder;

import cn.com.telnotor.maasdk.MAAException;

import java.io.InputStream;
import java.io.OutputStream;

public class LzmaStreamReader {
	private byte[] properties;
	private long size;
	private InputStream input;

	public LzmaStreamReader(InputStream input) throws MAAException {
		this.input = input;
		readProperties();
		readSize();
	}

	public long getSize() {return size;}

	//先获取LZMA算法中的Properties
	private void readProperties() throws MAAException {
		try {
			properties = new byte[5];
			// A stream may hand over fewer bytes than asked for before its end.
			int n = 0, r;
			// The loop stops once 5 bytes are in, or when read returns 0 or -1.
			while (n < properties.length && (r = input.read(properties, n, properties.length - n)) > 0)
				n += r;
			if (n != properties.length)
				throw new MAAException("InputStream is too short");
		} catch (Exception e) {
			// Every failure, including the too-short case just thrown, is wrapped again in
			// MAAException.
			throw new MAAException(e);
		}
	}

	// 读取8字节小端序的解压后长度
	private void readSize() throws MAAException {
		try {

			for (int i = 0; i < 8; i++) {
				int v = input.read();
				if (v < 0)
					throw new MAAException("Can't read stream size");
				// Example: bytes 0x10, 0x27 followed by six zeros give 0x2710, which is 10000.
				size |= ((long) v) << (8 * i);
			}

		} catch (Exception e) {
			throw new MAAException(e);
		}
	}

	public void decodeTo(OutputStream output) throws MAAException {
		try {
			Decoder decoder = new Decoder();
			if (!decoder.SetDecoderProperties(properties))
				throw new MAAException("Incorrect stream properties");
			// The size from the header is passed to Code as the expected output length.
			if (!decoder.Code(input, output, size))
				throw new MAAException("Error in data stream");
		} catch (Exception e) {
			throw new MAAException(e);
		}
	}
}
