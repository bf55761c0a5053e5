package cn.com.telnotor.maasdk.client.http;

import java.util.regex.Pattern;

/**
 * Http method类
 */
public enum HttpMethod {
	GET,
	POST,
	HEAD,
	PUT,
	DELETE,
	OPTIONS,
	TRACE,
	CONNECT;
	
	/**
	 * Group 1 is the method, group 2 is the request target (no whitespace), and group 3 is the
	 * minor version digit. For example, "GET /a HTTP/1.1" gives GET, "/a" and "1".
	 */
	public static Pattern PATTERN_REQUEST = Pattern.compile("^(GET|POST|HEAD|PUT|DELETE|OPTIONS|TRACE|CONNECT)\\s+([^\\s]*)\\s+HTTP/1.([0|1])$");
	
	/**
	 * 根据HTTP方法名称获取HttpMethod
	 * 
	 * @param methodName HTTP方法名称
	 * 
	 * @return HTTP方法
	 */
	public static HttpMethod getMethodByName(String methodName) {
		
		// Falls back to GET for null or empty input, and also for any unknown name.
		if (methodName == null || methodName.length() == 0) {
			
			return GET;
		}
		
		for (HttpMethod method : HttpMethod.values()) {
			
			// Matching ignores case, so "post" gives POST, while "PATCH" finds no match and falls
			// back to GET.
			if (method.name().equalsIgnoreCase(methodName)) {
				
				return method;
			}
		}
		
		return GET;
	}
	
}
