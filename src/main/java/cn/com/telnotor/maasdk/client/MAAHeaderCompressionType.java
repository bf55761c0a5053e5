/*
 * Header compression types that FWMobService stores in ConnectionConfig; N means none.
 */
package cn.com.telnotor.maasdk.client;

public enum MAAHeaderCompressionType {
	M,
	m,
	/** 无压缩 */
	N
}
