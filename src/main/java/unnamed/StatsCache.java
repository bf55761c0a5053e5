/*
 * Buffers stats lines in memory and writes them to StatsStorage in batches.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存中待保存的统计记录
 */
public class StatsCache {
	private final StatsStorage storage;
	private List<String> pending = new ArrayList<String>();

	public StatsCache(StatsStorage storage) {
		this.storage = storage;
	}

	public synchronized void add(String record) {
		pending.add(record);
	}

	/**
	 * 把待保存的记录写入存储并清空
	 */
	public void flush() {
		List<String> records;
		synchronized (this) {
			// Swapping in a fresh list under the lock lets add continue while the database write
			// runs outside it.
			records = pending;
			pending = new ArrayList<String>();
		}
		if (!records.isEmpty()) {
			storage.save(records);
		}
	}
}
