/*
 * Parses and holds an HTTP response status line: a version, which is V11 when the first token
 * contains "1.1" and V10 otherwise, a numeric code, and the reason phrase.
 */
package unnamed;

import cn.com.telnotor.maasdk.MAAException;

public class StatusLine {
	private static final String TAG = StatusLine.class.getSimpleName();
	
	private HttpVersion version;
	private int code;
	private String reason;
	
	public StatusLine(HttpVersion version, int code, String reason) {
		this.version = version;
		this.code = code;
		this.reason = reason;
	}
	public int getCode() {return code;}
	public HttpVersion getVersion() {return version;}
	@Override
	public String toString() {
		return version + " " + code + " " + reason;
	}
	// 解析形如 "HTTP/1.1 405 Method Not Allowed" 的状态行
	public static StatusLine parse(String string) throws MAAException{
		String line = string;
		try {
			// A line with no space gives null instead of an exception.
			int idx = line.indexOf(" ");
			if (idx == -1) {
				return null;
			}
			HttpVersion version = null;
			// indexOf > 0 needs "1.1" after the first character. "HTTP/1.1" gives V11, while
			// "HTTP/1.0" or "HTTP/2" give V10.
			if(line.substring(0, idx).indexOf("1.1") > 0) {
				version = HttpVersion.V11;
			}else {
				version = HttpVersion.V10;
			}
			line = line.substring(idx+1);
			idx = line.indexOf(" ");
			if (idx == -1) {
				// "HTTP/1.1 200" has no reason phrase.
				return new StatusLine(version, Integer.parseInt(line), "");
			}
			// For "HTTP/1.1 405 Method Not Allowed", line is now "405 Method Not Allowed", so the
			// code is 405 and the reason is the whole rest, "Method Not Allowed".
			int code = Integer.parseInt(line.substring(0, idx));
			String reason = line.substring(idx+1);
			return new StatusLine(version, code, reason);
		}catch (Exception e) {
			Logger.info(TAG, "startLine: " + string, e);
			// A non-numeric code (NumberFormatException) or a null input both end up here and are
			// rethrown as MAAException.
			throw new MAAException("startLine error: " + string ,e);
		}
	}
}
