/*
 * Keeps stats lines in one SQLite table until they are uploaded. StatsCache saves batches, and
 * StatsSender reads the oldest by id and deletes them once sent. Every method synchronizes on the
 * helper, so a save can't interleave with a read or a delete.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 统计记录的SQLite存储, 一张表records(_id, record)
 */
public class StatsStorage extends SQLiteOpenHelper {
	private static final String TABLE = "records";

	public StatsStorage(Context context, String database) {
		super(context, database, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids increasing and never reuses them, so ordering by _id follows
		// insertion order.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, record TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// version 1 only
	}

	/**
	 * 在一个事务中保存一批记录
	 */
	public synchronized void save(List<String> records) {
		SQLiteDatabase db = getWritableDatabase();
		// The inserts commit together once setTransactionSuccessful is reached, and an exception
		// before that rolls the whole batch back.
		db.beginTransaction();
		try {
			for (String record : records) {
				ContentValues values = new ContentValues();
				values.put("record", record);
				db.insert(TABLE, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 读取最早的一批记录
	 * @return id到记录, 按id升序
	 */
	public synchronized Map<Long, String> readOldest(int limit) {
		Map<Long, String> records = new LinkedHashMap<Long, String>();
		// Orders by _id and passes limit as the LIMIT clause. The LinkedHashMap keeps that order
		// for the caller.
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "_id", "record" }, null, null, null, null,
				"_id", String.valueOf(limit));
		try {
			while (cursor.moveToNext()) {
				records.put(cursor.getLong(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
		return records;
	}

	public synchronized void delete(Collection<Long> ids) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (Long id : ids) {
				db.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
