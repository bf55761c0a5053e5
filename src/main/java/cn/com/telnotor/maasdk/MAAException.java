/*
 * A checked exception for the SDK; the four constructors pass the message and cause to Exception
 * unchanged.
 */
package cn.com.telnotor.maasdk;

/**
 * MaaSDK自定义异常类
 */
public class MAAException extends Exception {
  
	public MAAException() {
		super();
	}
 
	public MAAException(String message) {
		super(message);
	}
 
	public MAAException(Throwable cause) {
		super(cause);
	}
 
	public MAAException(String message, Throwable cause) {
		super(message, cause);
	}
}
