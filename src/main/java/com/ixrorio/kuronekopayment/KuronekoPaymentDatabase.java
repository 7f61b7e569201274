package com.ixrorio.kuronekopayment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's own database: error logs not yet sent (by id) and purchases whose consume failed
 * (seqno, itemid, token), kept for the next start.
 */
public class KuronekoPaymentDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "kuronekopayment.db";
	private static final int DB_VERSION = 1;

	static final String ERROR_LOG_TBL = "error_log";
	static final String CONSUME_LOG_TBL = "consume_log";

	public KuronekoPaymentDatabase(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + ERROR_LOG_TBL + " (id INTEGER PRIMARY KEY, jsonLog TEXT NOT NULL)");
		db.execSQL("CREATE TABLE " + CONSUME_LOG_TBL + " (seqno TEXT NOT NULL, itemid TEXT NOT NULL DEFAULT '', token TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A consume log table from an earlier SDK holds only seqno and token: the itemid column is
	 * added to it, empty for the rows already there.
	 */
	public void checkUpgradeConsumeLogTbl() {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + CONSUME_LOG_TBL + ")", null);
		boolean hasItemId = false;
		int nameColumn = cursor.getColumnIndex("name");
		while (cursor.moveToNext()) {
			if ("itemid".equals(cursor.getString(nameColumn))) {
				hasItemId = true;
			}
		}
		cursor.close();
		if (!hasItemId) {
			db.execSQL("ALTER TABLE " + CONSUME_LOG_TBL + " ADD COLUMN itemid TEXT NOT NULL DEFAULT ''");
		}
	}

	/** All stored error logs in id order; the log text is in column "jsonLog". */
	public Cursor queryAllLogs() {
		return getReadableDatabase().query(ERROR_LOG_TBL, new String[] {"id", "jsonLog"}, null, null, null, null, "id");
	}

	/** @return the row id, or -1 when the id is taken */
	public long insertErrorLog(int id, String jsonLog) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("jsonLog", jsonLog);
		return getWritableDatabase().insert(ERROR_LOG_TBL, null, values);
	}

	public void deleteLog(int id) {
		getWritableDatabase().delete(ERROR_LOG_TBL, "id = ?", new String[] {String.valueOf(id)});
	}

	public void deleteAllLog() {
		getWritableDatabase().delete(ERROR_LOG_TBL, null, null);
	}

	/** All failed consumes, with columns "seqno", "itemid" and "token". */
	public Cursor queryAllTokens() {
		return getReadableDatabase().query(CONSUME_LOG_TBL, new String[] {"seqno", "itemid", "token"}, null, null, null, null, "rowid");
	}

	/** @return the purchase token kept for the transaction, or null */
	public String queryToken(String seqNo) {
		Cursor cursor = getReadableDatabase().query(CONSUME_LOG_TBL, new String[] {"token"}, "seqno = ?",
				new String[] {seqNo}, null, null, "rowid");
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** @return the row id, or -1 on failure */
	public long insertConsumeLog(String seqNo, String itemId, String token) {
		ContentValues values = new ContentValues();
		values.put("seqno", seqNo);
		values.put("itemid", itemId == null ? "" : itemId);
		values.put("token", token);
		return getWritableDatabase().insert(CONSUME_LOG_TBL, null, values);
	}

	public void delConsumeLog(String seqNo) {
		getWritableDatabase().delete(CONSUME_LOG_TBL, "seqno = ?", new String[] {seqNo});
	}

	public void delAllConsumeLog() {
		getWritableDatabase().delete(CONSUME_LOG_TBL, null, null);
	}
}
