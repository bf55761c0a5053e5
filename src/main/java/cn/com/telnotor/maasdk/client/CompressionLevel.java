package cn.com.telnotor.maasdk.client;

/**
 * Stored in ConnectionConfig by FWMobService.setCompressionLevel; O turns image compression off.
 */
public enum CompressionLevel {
  /** 不处理图片压缩 */
	O,
  /** 对高画质因子的图片进行压缩 */
	H,
  /** 对中画质因子的图片进行压缩 */
	M,
  /** 对低画质因子的图片进行压缩 */
	L,
  /** 根据当前网络类型而动态对应策略等级 */
	D,
  /** 页面宽度系数，根据设备的屏幕宽度和网络类型压缩原始图片 */
	W
}
