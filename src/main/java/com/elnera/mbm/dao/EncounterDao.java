/*
 * Caches encounter users per logged-in user in the encounter table and reads one back as a User.
 * saveEncounterList replaces each encounter's row for the current user inside one transaction.
 * getUserByUserID looks that row up by current user and given id. Both hold DataBaseHelper.lock
 * and close the shared database when done.
 */
package com.elnera.mbm.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnera.mbm.model.Encounter;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.List;

/**
 * 遇见对象操作类
 */
public class EncounterDao {
	private static EncounterDao encounterDao;
	private DataBaseHelper dataBaseHelper;
	
	private EncounterDao(Context ctx) {
		this.dataBaseHelper = DataBaseHelper.getInstance(ctx);
	}

	public static EncounterDao getInstance(Context ctx) {
		if (encounterDao == null) {
			encounterDao = new EncounterDao(ctx);
		}
		return encounterDao;
	}

	/**
	 * 保存遇见列表到数据库
	 * @param encounters 遇见列表
	 * @return 是否保存了至少一条记录
	 */
	public boolean saveEncounterList(List<Encounter> encounters) {
		synchronized (DataBaseHelper.lock) {
			boolean flag = false;
			if (encounters != null && encounters.size() > 0) {
				User user = MbmApplication.getInstance().getUser_2();
				SQLiteDatabase database = null;
				try {
					database = dataBaseHelper.getWritableDatabase();
					database.beginTransaction();
					for (Encounter encounter : encounters) {
						if (encounter != null) {
							// Deleting by currentUserID and userid before inserting keeps one row
							// per pair, so saving user 42 twice for logged-in user 7 leaves one
							// row. Only the listed columns are written, and the rest stay NULL.
							database.execSQL("delete from encounter where currentUserID = ? and userid = ? ",
											new Object[] {user.getUserID(), encounter.getUserID()});
							database.execSQL("insert into encounter(userid,uname,img,age,sex,height," +
											"power,mark,dis,currentUserID) values(?,?,?,?,?,?,?,?,?,?)",
									new Object[] { encounter.getUserID(), encounter.getUname(),
											encounter.getImg(), encounter.getAge(),
											encounter.getSex(), encounter.getHeight(), encounter.getPower(),
											encounter.getMarkStr(),encounter.getDis(),user.getUserID()});
							flag = true;
						}
					}
					database.setTransactionSuccessful();
					// Ending here and checking inTransaction in finally means endTransaction runs
					// once on success. On an exception, including a null current user, the
					// transaction ends unsuccessful, all rows roll back, and false is returned.
					database.endTransaction();
					LogUtil.log(LogUtil.LOG_ENUM.INFO,"保存第一页用户数据到数据库成功");
				} catch (Exception e) {
					e.printStackTrace();
					flag = false;
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "保存第一页用户数据到数据库失败");
				} finally {
					if (database != null && database.inTransaction()) {
						database.endTransaction();
					}
					// This closes the database shared through the helper singleton, and the next
					// getWritableDatabase or getReadableDatabase call opens it again.
					dataBaseHelper.closeDBConnection(null, database);
				}
			}

			return flag;
		}
	}
	/**
	 * 通过userID获取对象
	 */
    public User getUserByUserID(String userID){
    	synchronized (DataBaseHelper.lock) {
    		User user = null;
    		User loginUser = MbmApplication.getInstance().getUser_2();
    		if(userID != null && userID.length() > 0){
    			SQLiteDatabase database = null;
    			Cursor cursor = null;
    			try{
    			    database = dataBaseHelper.getReadableDatabase();
    			    String sql = "select * from encounter where currentUserID = ? and userid = ? ";
    			    // A null logged-in user throws here and is caught, so the method returns null.
    			    // A null or empty userID returns null without any query.
    			    cursor = database.rawQuery(sql, new String[]{loginUser.getUserID()+"",userID});
    			    while(cursor.moveToNext()){
    			    	user = new User();
    			    	// Indexes follow onCreate's column order: 1 userid, 7 height, 11 dis, 22
    			    	// currency, and 26 limitShowCount, which is stored as the share count. If
    			    	// several rows match, the last one wins.
    			    	user.setUserID(cursor.getInt(1));
    			    	user.setUname(cursor.getString(2));
    			    	user.setImg(cursor.getString(3));
    			    	user.setAge(cursor.getInt(4));
    			    	user.setSex(cursor.getInt(5));
    			    	user.setHeight(cursor.getInt(7));
    			    	user.setPower(cursor.getInt(8));
    			    	if(!StringUtil.isEmptyString(cursor.getString(9)))
    			    	    user.setMark(user.changeMarkStrToArray(cursor.getString(9)));
    			    	user.setDis(cursor.getInt(11));
    			    	user.setUserType(cursor.getShort(12));
    			    	user.setCurrency(cursor.getInt(22));
    			    	user.setVipType(cursor.getInt(23));
    			    	user.setShareCount(cursor.getInt(26));
    			    }
    			}catch(Exception e){
    				e.printStackTrace();
    			}finally{
    				dataBaseHelper.closeDBConnection(cursor, database);
    			}
    		}
    		return user;
		}
    }
}
