/*
 * A single shared SQLiteOpenHelper for the app database "qinni.db" at schema version 3, holding
 * the messages, loginUser, encounter and FileDownloadTable tables. The DAOs obtain it through
 * getInstance and serialize their work by synchronizing on the static lock array. onCreate builds
 * the full version-3 schema, and onUpgrade adds the later columns and the download table to older
 * files.
 */
package com.elnera.mbm.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnera.mbm.util.LogUtil;

/**
 * 管理数据库的generator. 它保证ONLY one instance of SQLiteOpenHelper对于整个APP.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
	//dbHelper只能有一个
	private static DataBaseHelper helper;
	/**
	 * Serves as a shared monitor: DownloadDao and EncounterDao wrap each database operation in
	 * synchronized blocks on this object.
	 */
	public static byte[] lock = new byte[1];

	private DataBaseHelper(Context ctx) {
		super(ctx, "qinni.db", null, 3);
	}

	/**
	 * The first caller's context builds the helper, and later calls get that same instance
	 * whatever context they pass.
	 */
	public static DataBaseHelper getInstance(Context ctx) {

		if (helper == null) {
			helper = new DataBaseHelper(ctx);
		}
		return helper;
	}

	/**
	 * The column order here fixes the positions EncounterDao reads with select *; for example,
	 * index 26 of encounter is limitShowCount.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//消息表
		db.execSQL("CREATE TABLE IF NOT EXISTS messages("
				+ "id integer primary key autoincrement,"
				+ "userid varchar(100)," + "toUserID varchar(30), "
				+ "msg varchar(3000)," + "date varchar(30),"
				+ "froms varchar(30)," + "msgType integer," + "msgID integer, "
				+ "mark varchar(50)," + "sendFileState integer,"
				+ "sendState integer," + "state integer,"
				+ "uniqueid varchar(50)," + "isread integer,"
				+ "currentUserid varchar(30)" + ");");
		//用户自己
		db.execSQL("CREATE TABLE IF NOT EXISTS loginUser("
				+ "id integer primary key autoincrement," + "userid integer,"
				+ "uname varchar(50)," + "img varchar(100)," + "age integer,"
				+ "sex char(1)," + "photo varchar(100)," + "height integer,"
				+ "power integer," + "mark varchar(100),"
				+ "income varchar(100)," + "dis varchar(100),"
				+ "userType integer," + "vipImg varchar(100),"
				+ "loginTime varchar(100)," + "brand varchar(100),"
				+ "email varchar(100)," + "pwd varchar(50),"
				+ "birthday varchar(100)," + "checkList varchar(100),"
				+ "photoList varchar(100)," + "sexual integer,"
				+ "currency integer," + "vipType integer,"
				+ "checkEmail varchar(100)," + "timeNow integer," + "limitShowCount integer,"
				+ "isChangePwd integer" + ");");
		//遇见
		db.execSQL("CREATE TABLE IF NOT EXISTS encounter("
				+ "id integer primary key autoincrement,"
				+ "userid integer,"
				+ "uname varchar(50)," + "img varchar(100)," + "age integer,"
				+ "sex char(1)," + "photo varchar(100)," + "height integer,"
				+ "power integer," + "mark varchar(100),"
				+ "income varchar(100)," + "dis varchar(100),"
				+ "userType integer," + "vipImg varchar(100),"
				+ "loginTime varchar(100)," + "brand varchar(100),"
				+ "email varchar(100)," + "pwd varchar(50),"
				+ "birthday varchar(100)," + "checkList varchar(100),"
				+ "photoList varchar(100)," + "sexual integer,"
				+ "currency integer," + "vipType integer,"
				+ "timeNow integer," + "currentUserID integer,"
				+ "limitShowCount integer"
				+ ");");
		//下载表
		db.execSQL("CREATE TABLE IF NOT EXISTS FileDownloadTable " +
					"(_id INTEGER PRIMARY KEY," +
					"threadId INTEGER," +
					"url TEXT," +
					"fileLength INTEGER" +
					");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(newVersion>oldVersion){
			LogUtil.log(LogUtil.LOG_ENUM.INFO, "数据库升级");
				// Upgrading from version 1 runs both blocks (limitShowCount, then isChangePwd and
				// the download table). Upgrading from version 2 runs only the second block.
				if(oldVersion<2){
					db.execSQL("ALTER TABLE loginUser ADD COLUMN limitShowCount integer");
					db.execSQL("ALTER TABLE encounter ADD COLUMN limitShowCount integer");
				}
			// Runs only when the target is version 3, and IF NOT EXISTS lets the table creation
			// pass when the download table already exists.
			if(newVersion==3){
				db.execSQL("ALTER TABLE loginUser ADD COLUMN isChangePwd integer");
				//下载表
				db.execSQL("CREATE TABLE IF NOT EXISTS FileDownloadTable " +
							"(_id INTEGER PRIMARY KEY," +
							"threadId INTEGER," +
							"url TEXT," +
							"fileLength INTEGER" +
							");");
			}
		}
	}

	/**
	 * 关闭数据库的连接
	 */
	public void closeDBConnection(Cursor cursor, SQLiteDatabase database) {
		// Closes the cursor before its database and skips a null for either. Any exception from
		// closing is logged with a stack trace rather than thrown.
		try {
			if (cursor != null) {
				cursor.close();
			}

			if (database != null) {
				database.close();
			}
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "Create Sqlite DBConnection is error");
			e.printStackTrace();
		}
	}

}
