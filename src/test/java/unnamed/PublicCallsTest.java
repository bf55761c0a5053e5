/*
 * Calls three helpers directly: LzmaStreamReader on output from the LZMA SDK's Encoder,
 * TextUtil.decryptPrivateKey on a ciphertext the test builds itself, and TextUtil.md5Hex against a
 * fixed digest. Building the inputs here spells out the format each helper is expected to accept.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.telnotor.maasdk.MAAException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import SevenZip.Compression.LZMA.Encoder;

/**
 * The public calls that nothing in the project calls: LZMA decoding, key decryption and MD5.
 */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

	@Test
	public void lzmaStreamReaderDecodesEncoderOutput() throws Exception {
		byte[] plain = "hello lzma, hello lzma, hello lzma".repeat(50).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		Encoder encoder = new Encoder();
		// The layout the reader is expected to parse is the encoder properties, then the plain
		// length as eight little-endian bytes, then the compressed data.
		encoder.WriteCoderProperties(packed);
		for (int i = 0; i < 8; i++) {
			// The text is 34 characters repeated 50 times, so 1700 bytes; shifting by 0, 8 and so
			// on up to 56 and keeping the low byte writes A4 06 followed by six zero bytes.
			packed.write((int) ((long) plain.length >>> (8 * i)));
		}
		encoder.Code(new ByteArrayInputStream(plain), packed, -1, -1, null);

		LzmaStreamReader reader = new LzmaStreamReader(new ByteArrayInputStream(packed.toByteArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		reader.decodeTo(out);
		// getSize is expected to report the length from the header, 1700 here.
		assertEquals(plain.length, reader.getSize());
		assertArrayEquals(plain, out.toByteArray());
	}

	@Test(expected = MAAException.class)
	public void lzmaStreamReaderRefusesShortHeader() throws Exception {
		// Only seven bytes, fewer than the properties plus eight length bytes, so the constructor
		// is expected to throw MAAException.
		new LzmaStreamReader(new ByteArrayInputStream(new byte[] { 0x5d, 0, 0, 0, 1, 0, 0 }));
	}

	@Test
	public void decryptPrivateKeyReturnsAesCbcPlainText() throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key is the MD5 of the secret and the IV is the MD5 of a fixed string, 16 bytes each,
		// so the cipher is AES-128; decryptPrivateKey must derive the same pair.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5("secret"), "AES"), new IvParameterSpec(md5("fw_iv_maa")));
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("private-key".getBytes(StandardCharsets.UTF_8)));

		assertEquals("private-key", TextUtil.decryptPrivateKey(encrypted, "secret"));
		// A wrong secret or input that is not Base64 is expected to give null rather than an
		// exception.
		assertNull(TextUtil.decryptPrivateKey(encrypted, "other secret"));
		assertNull(TextUtil.decryptPrivateKey("not base64 at all!", "secret"));
	}

	private static byte[] md5(String text) throws Exception {
		return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void md5HexGivesKnownDigest() {
		// The expected result is the 16-byte digest as 32 uppercase hex characters.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", TextUtil.md5Hex("abc"));
	}
}
