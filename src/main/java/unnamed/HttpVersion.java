/*
 * Version tags whose toString gives the wire text, such as HTTP/1.1.
 */
package unnamed;

/**
 * HTTP协议版本
 */
public enum HttpVersion {
	V10("HTTP/1.0"),
	V11("HTTP/1.1");

	private final String text;

	HttpVersion(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
