/*
 * Background loop for a StatisticsManager. While no stop is requested and the owner's enabled and
 * uploadEnabled flags are both true, it calls cache.flush and then sender.upload, and sleeps
 * uploadInterval ms, which is read afresh each round.
 */
package unnamed;

class UploadTask implements Runnable {

	private volatile boolean stopRequested;
	final StatisticsManager owner;
	UploadTask(StatisticsManager manager) {
		owner = manager;
		stopRequested=false;
	}
	public synchronized void stop() {
		stopRequested=true;
    }
	
	@Override
	public void run() {
		while (!stopRequested && owner.enabled && owner.uploadEnabled) {
			Logger.verbose(StatisticsManager.TAG, "StatsUploadTask run");
			owner.cache.flush();
			owner.sender.upload();
			try {
				// An interrupt from stopUpload ends the sleep early. The exception is swallowed
				// and the loop condition then sees the stop flag.
				Thread.sleep(owner.uploadInterval);
			} catch (Exception e) {
				
			}
		}
		
	}

}
