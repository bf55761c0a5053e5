/*
 * Decrypts AES/CBC/PKCS5Padding data with a key and IV that are made by hashing strings. The
 * constructor hashes the secret with SHA-256 for a 32-byte key, or with MD5 for a 16-byte key. It
 * hashes the IV string with MD5, or uses ZERO_IV when that string is null, and then creates the
 * Cipher once. Every decrypt call re-initialises that one shared Cipher before doFinal, so two
 * threads must not use the same instance at once.
 */
package unnamed;

import android.util.Base64;

import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	private Key key;
	private IvParameterSpec iv;
	private Cipher cipher;
	
	private static final IvParameterSpec ZERO_IV = new IvParameterSpec(new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
	
	/**
	 * keySize only chooses the digest: 256 gives a SHA-256 key (AES-256), and any other value,
	 * such as 128 or 192, gives MD5's 16 bytes (AES-128).
	 */
	public AesCipher(String secretKey, int keySize, String ivString) {
		if (keySize == 256)
			key = new SecretKeySpec(digest("SHA-256", secretKey), "AES");
		else
			key = new SecretKeySpec(digest("MD5", secretKey), "AES");
		
		if (ivString != null)
			iv = new IvParameterSpec(digest("MD5", ivString));
		else
			iv = ZERO_IV;
		
		initCipher();
	}
	
	private static byte[] digest(String algorithm, String str) {
    	try {
    		return digestBytes(algorithm, str.getBytes("UTF-8"));
    	} catch (Exception e) {
    		throw new RuntimeException(e.getMessage());
    	}
    }
    
    private static byte[] digestBytes(String algorithm, byte[] bytes) {
    	try {
    		MessageDigest md = MessageDigest.getInstance(algorithm);
    		md.update(bytes);
    		return md.digest();
    	} catch (Exception e) {
    		throw new RuntimeException(e.getMessage());
    	}
    }
    
    private void initCipher() {
    	try {
    		cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    	} catch (Exception e) {
    		throw new RuntimeException(e.getMessage());
    	}
    }
    
	/**
	 * Uses Base64.DEFAULT decoding. A failure in decoding or in decryption is rethrown as a
	 * RuntimeException that carries only the message text.
	 */
	public String decryptBase64(String base64String) {
		try {
			return decrypt(Base64.decode(base64String, Base64.DEFAULT));
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}    
    
    public String decrypt(byte[] cipherBytes) {
    	try {
    		// Initialising again before each doFinal resets the CBC chain to the stored IV, so
    		// each call decrypts its input from the start and does not depend on earlier calls.
    		cipher.init(Cipher.DECRYPT_MODE, key, iv);
    		byte[] plainText = cipher.doFinal(cipherBytes);
        	return new String(plainText, "UTF-8");
    	} catch (Exception e) {
    		throw new RuntimeException(e.getMessage());
    	}
    }
}
