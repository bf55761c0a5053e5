/*
 * Turns statistics upload off and then collection off, undoing what SdkManager.start turned on.
 */
package unnamed;

import android.content.Context;

/**
 * 停止SDK: 撤销SdkManager.start打开的统计与上传
 */
public class SdkLifecycle {
	public static void release(Context context) {
		// Upload off first, then collection; either stops the upload thread.
		StatisticsManager.setDefaultUploadEnabled(false);
		StatisticsManager.setDefaultEnabled(false);
	}
}
