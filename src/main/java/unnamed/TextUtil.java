/*
 * String helpers: an emptiness check, regex group lookup, uppercase hex MD5, and decrypting a
 * Base64 AES-encrypted private key through AesCipher.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {
	public static boolean isEmpty(String text) {
		return text == null || text.equals("");
	}
	
	private static Pattern NUMERIC_PATTERN = Pattern.compile("^\\d+$");
	private static Pattern HEX_PATTERN = Pattern.compile("^[A-Fa-f0-9]+$");
	
	/**
	 * groupCount depends only on the pattern, so this returns the group from the first match or
	 * null. Null is also returned when nothing matches. Group 0, the whole match, is rejected.
	 */
	public static String findGroup(Pattern p, String string, int group) {
		if (group < 1) {
			throw new IllegalArgumentException("Group 不能小于1");
		}
		Matcher matcher = p.matcher(string);
		while(matcher.find()) {
			if (matcher.groupCount() >= group) {
				return matcher.group(group);
			}
		}
		return null;
	}
	/** 
     * Returns the hex value of the MD5 hash of the given String.
     */
    public static String md5Hex(String s) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Pads bytes below 0x10, so 0x0A becomes "0a" and then "0A" after toUpperCase; an MD5
            // result is always 32 characters.
            if ((b & 0xFF) < 0x10) hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString().toUpperCase();
    }
    
    public static String decryptPrivateKey(String privateKeyEncrypted, String plainSecret) {
    	try {
    		// keySize 128 gives an MD5-derived key from plainSecret and an MD5 of the fixed IV
    		// string. Any failure, such as bad Base64 or a wrong secret, returns null.
    		return new AesCipher(plainSecret, 128, "fw_iv_maa").decryptBase64(privateKeyEncrypted);
    	} catch (Exception e) {
    		Logger.info("TextUtil", "getPrivateKey", e);
    		return null;
    	}
    }
}
