/*
 * Persists per-thread download progress in FileDownloadTable, one row per url and thread id
 * holding the length downloaded so far. saveDownloadFileInfo inserts rows and getDownloadFileInfo
 * reads them back as a thread-to-length map. updateDownloadFileInfo rewrites lengths of existing
 * rows, and deleteDownloadFileInfo drops every row for a url. Each method holds
 * DataBaseHelper.lock.
 */
package com.elnera.mbm.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnera.mbm.model.MbmApplication;

import java.util.HashMap;
import java.util.Map;

public class DownloadDao {
	private static DownloadDao downloadDao;
	private DataBaseHelper dbHelper;
	private DownloadDao() {
		dbHelper = DataBaseHelper.getInstance(MbmApplication.getInstance());
	}
	public static DownloadDao getInstance() {
		if (downloadDao == null) {
			downloadDao = new DownloadDao();
		}
		return downloadDao;
	}

	/**
	 * 保存下载任务信息
	 * 
	 * @param url
	 *            下载的文件地址
	 * @param downloadFileInfo
	 *            任务标识与任务已经下载的长度
	 */
	public void saveDownloadFileInfo(String url,
			Map<Integer, Integer> downloadFileInfo) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Each call inserts new rows with no uniqueness check, so saving the same url
				// twice leaves two rows per thread. On an exception the trace is printed, and
				// because setTransactionSuccessful is not reached, endTransaction rolls back every
				// insert of the call.
				for (Map.Entry<Integer, Integer> entry : downloadFileInfo
						.entrySet()) {
					ContentValues cv = new ContentValues();
					cv.put("threadId", entry.getKey());
					cv.put("fileLength", entry.getValue());
					cv.put("url", url);
					db.insert("FileDownloadTable", null, cv);
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 获取下载任务信息
	 * 
	 * @param url
	 *            下载的文件地址
	 * @return 任务标识与任务已经下载的长度
	 */
	public Map<Integer, Integer> getDownloadFileInfo(String url) {
		synchronized (DataBaseHelper.lock) {
			Map<Integer, Integer> downloadFileInfo = new HashMap<Integer, Integer>();
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select threadId, fileLength from FileDownloadTable where url = ?",
					new String[] { url });
			try {
				while (cursor.moveToNext()) {
					// When a thread id appears in several rows, the later row read overwrites the
					// earlier one in the map. An unknown url returns an empty map.
					downloadFileInfo.put(cursor.getInt(0), cursor.getInt(1));
				}
			} finally {
				cursor.close();
			}
			return downloadFileInfo;
		}
	}

	/**
	 * 更新下载任务的文件位置
	 * 
	 * @param url
	 *            下载的文件地址
	 * @param downloadFileInfo
	 *            任务标识与任务已经下载的长度
	 */
	public void updateDownloadFileInfo(String url,
			Map<Integer, Integer> downloadFileInfo) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (Map.Entry<Integer, Integer> entry : downloadFileInfo
						.entrySet()) {
					ContentValues cv = new ContentValues();
					cv.put("fileLength", entry.getValue());
					// A thread id with no saved row matches nothing and is not inserted. Unlike
					// save, an exception here propagates after endTransaction rolls the batch
					// back.
					db.update("FileDownloadTable", cv,
							"url=? and threadId=?",
							new String[] { url, String.valueOf(entry.getKey()) });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 删除下载任务信息
	 */
	public void deleteDownloadFileInfo(String url) {
		synchronized (DataBaseHelper.lock) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("FileDownloadTable", "url = ?",
					new String[] { url });
		}
	}
}
