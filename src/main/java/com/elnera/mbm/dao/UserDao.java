/*
 * Reads and writes user rows in two SQLite tables through a shared DataBaseHelper. The encounter
 * table holds rows keyed by user id and scoped to the current user's id, which is taken from
 * MbmApplication. The loginUser table holds the logged-in user. Each method holds
 * DataBaseHelper.lock, opens a database, does its work and hands the database and any cursor to
 * closeDBConnection in a finally block. Encounter writes replace a row by deleting and reinserting
 * it inside a transaction, and reads map columns by position back into User objects. Failures are
 * printed and returned as false, empty or null results instead of being thrown.
 */
package com.elnera.mbm.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UserDao {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static UserDao userDao;
	
	private DataBaseHelper dataBaseHelper;
	
	private UserDao(Context context){
		dataBaseHelper = DataBaseHelper.getInstance(context);
	}
	
	/**
	 * Lazily creates the instance on first use. The context from that first call is the one kept,
	 * and contexts passed later are ignored.
	 */
	public static UserDao getInstance(Context context){
		if(userDao == null)
			userDao = new UserDao(context);
		return userDao;
	}

	
	/**
	 * Returns true only if at least one non-null user was written and the transaction committed.
	 * An empty or all-null list commits nothing and returns false. Any exception, including a null
	 * current user from MbmApplication, is caught and returns false.
	 */
	public boolean saveUserList(List<User> userList){
		synchronized (DataBaseHelper.lock) {
			User users = MbmApplication.getInstance().getUser_2();
			boolean result =false;
			SQLiteDatabase db = null;
			try {
				db = dataBaseHelper.getWritableDatabase();
				db.beginTransaction(); 
				for(User user : userList){
					if(user == null)
						continue;
					// Deleting before inserting makes the write an upsert by userid, so a repeated
					// id in the list leaves only its last copy. The delete matches userid alone,
					// so a row stored under another currentUserID is replaced too.
					db.execSQL("delete from encounter where userid = ? ",new Object[] { user.getUserID() });
					// currentUserID ties the row to the logged-in account, and limitShowCount is
					// filled from getShareCount.
					db.execSQL("insert into encounter(userid,uname,img,age,sex,height,power,mark,income,dis,loginTime,vipType,currentUserID,limitShowCount) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { user.getUserID(),user.getUname(),user.getImg(),user.getAge(),user.getSex(),user.getHeight(),user.getPower(),user.getMarkStr()
							,user.getIncome(),user.getDis(),user.getLoginTime(),user.getVipType(),users.getUserID(),user.getShareCount()});
					result = true;
				}
				db.setTransactionSuccessful();
				// Ending the transaction here commits it, so the finally check finds no open
				// transaction and skips a second endTransaction.
				db.endTransaction();
		
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}finally{
				// An open transaction remains only when an exception followed beginTransaction,
				// and ending it without setTransactionSuccessful rolls the writes back.
				if(db != null && db.inTransaction())
					db.endTransaction();
				dataBaseHelper.closeDBConnection(null, db);
			}
			return result;
		}
	}
	
	
	/**
	 * Does the same delete-and-insert as saveUserList for a single user. A null user throws inside
	 * the try and returns false.
	 */
	public boolean saveUser(User user){
		synchronized (DataBaseHelper.lock) {
			User users = MbmApplication.getInstance().getUser_2();
			boolean result =false;
			SQLiteDatabase db = null;
			try {
				db = dataBaseHelper.getWritableDatabase();
				db.beginTransaction(); 
					db.execSQL("delete from encounter where userid = ? ",new Object[] { user.getUserID() });
					db.execSQL("insert into encounter(userid,uname,img,age,sex,height,power,mark,income,dis,loginTime,vipType,currentUserID,limitShowCount) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { user.getUserID(),user.getUname(),user.getImg(),user.getAge(),user.getSex(),user.getHeight(),user.getPower(),user.getMarkStr()
							,user.getIncome(),user.getDis(),user.getLoginTime(),user.getVipType(),users.getUserID(),user.getShareCount()});
					result = true;
				db.setTransactionSuccessful();
				db.endTransaction();
		
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}finally{
				if(db != null && db.inTransaction())
					db.endTransaction();
				dataBaseHelper.closeDBConnection(null, db);
			}
			return result;
		}
	}
	
	public List<User> getAllMessageUser(String userIDs){
		synchronized (DataBaseHelper.lock) {
			User users = MbmApplication.getInstance().getUser_2();
			List<User> userList = new ArrayList<User>();
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {
				db = dataBaseHelper.getReadableDatabase();
				// bind each comma-separated id as its own parameter
				String[] idArray = userIDs == null ? new String[0] : userIDs.split(",");
				StringBuilder placeholders = new StringBuilder();
				String[] args = new String[idArray.length + 1];
				args[0] = users.getUserID()+"";
				for(int i = 0; i < idArray.length; i++){
					if(i > 0)
						placeholders.append(",");
					placeholders.append("?");
					args[i + 1] = idArray[i].trim();
				}
				cursor = db.rawQuery("select * from encounter where currentUserID = ? and userid in ("+placeholders+")", args);
				while(cursor.moveToNext()){
					User userEncounter = new User();
					// Columns are read by position, so these indexes must match the encounter
					// table's column order. Positions 0, 6, 19, 20, 24 and 25 are not read.
					userEncounter.setUserID(cursor.getInt(1));
					userEncounter.setUname(cursor.getString(2));
					userEncounter.setImg(cursor.getString(3));
					userEncounter.setAge(cursor.getInt(4));
					userEncounter.setSex(cursor.getInt(5));
					userEncounter.setHeight(cursor.getInt(7));
					userEncounter.setPower(cursor.getInt(8));
					// mark is stored as the getMarkStr string and converted back to an array only
					// when it is non-empty, so otherwise the User keeps its default.
					if(!StringUtil.isEmptyString(cursor.getString(9)))
						userEncounter.setMark(userEncounter.changeMarkStrToArray(cursor.getString(9)));
					userEncounter.setIncome(cursor.getString(10));//income
					userEncounter.setDis(cursor.getInt(11));//dis
					userEncounter.setUserType(cursor.getShort(12));
					userEncounter.setVipImg(cursor.getString(13));
					userEncounter.setLoginTime(cursor.getLong(14));
					userEncounter.setBrand(cursor.getString(15));
					userEncounter.setEmail(cursor.getString(16));
					userEncounter.setPwd(cursor.getString(17));
					userEncounter.setBirthday(cursor.getString(18));
					userEncounter.setSexual(cursor.getInt(21));
					userEncounter.setCurrency(cursor.getInt(22));
					userEncounter.setVipType(cursor.getInt(23));
					userEncounter.setShareCount(cursor.getInt(26));
					userList.add(userEncounter);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				dataBaseHelper.closeDBConnection(cursor, db);
			}
			return userList;
		}
	}
	
	/**
	 * Returns the ids from the dash-separated userIDs that have no encounter row for the current
	 * user, rejoined with dashes in input order. For example, with stored ids 5 and 7, input
	 * "5-8-9" gives "8-9", and when every id is stored the result is "". Ids are compared as exact
	 * strings, so " 8" does not match "8". A null userIDs throws at split and returns "".
	 */
	public String getNotInUser(String userIDs){
		synchronized (DataBaseHelper.lock) {
			User users = MbmApplication.getInstance().getUser_2();
			String result = "";
			Cursor cursor = null;
			SQLiteDatabase db = null;
			List<String> ids = new ArrayList<String>();
			try {
				db = dataBaseHelper.getReadableDatabase(); 
				cursor = db.rawQuery("select userid from encounter where currentUserID = ? ", new String[] { users.getUserID() + "" });
				while (cursor.moveToNext()) {
					ids.add(cursor.getString(0));
				}
		         
				String [] arr = userIDs.split("-");
				for(String userID : arr){
					if(!ids.contains(userID))
						result += userID + "-";
				}
				// Drops the dash appended after the last kept id.
				if(result.length()>0)
					result = result.substring(0, result.length()-1);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dataBaseHelper.closeDBConnection(cursor, db);
			}
			return result;
		}
	}
	
	/**
	 * Keeps a single login row by deleting every loginUser row before the insert. The two
	 * statements run outside a transaction, so a failed insert leaves the table empty and returns
	 * false. A null user returns false without opening the database.
	 */
	public boolean saveLoginUser(User user){
		synchronized (DataBaseHelper.lock) {
			boolean result = false;
			if (user != null) { 
				SQLiteDatabase db = null;
				try {
					db = dataBaseHelper.getWritableDatabase();
					db.delete("loginUser", null, null);
					db.execSQL(
							"insert into loginUser(userid,email,pwd,uname,img,age,sex,height,power,mark,dis,userType,currency,vipType,checkEmail,limitShowCount,isChangePwd) "
									+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
							new Object[] { user.getUserID(), user.getEmail(),user.getPwd(), user.getUname(), user.getImg(),
									user.getAge(), user.getSex(), user.getHeight(), user.getPower(),
									user.getMarkStr(), user.getDis(),user.getUserType(), user.getCurrency(),user.getVipType(),user.getCheckEmail(),user.getShareCount(),user.getIsChangePwd()});
					result = true;
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "保存登陆用户数据到数据库成功");
				} catch (Exception e) {
					e.printStackTrace();
					result = false;
					LogUtil.log(LogUtil.LOG_ENUM.INFO, "保存登陆用户数据到数据库失败");
				} finally {
					dataBaseHelper.closeDBConnection(null, db);
				}
			}
			return result;
		}
	}
	
	/**
	 * Returns null when loginUser is empty. If there are several rows, each one overwrites the
	 * previous User, so the last row read wins. Columns are read by position and must match the
	 * loginUser column order.
	 */
	public User getLoginUser(){
		synchronized (DataBaseHelper.lock) {
			User user = null;
			Cursor cursor = null;
			SQLiteDatabase db = null;
			try {
				db = dataBaseHelper.getReadableDatabase(); 
				cursor = db.rawQuery("select * from loginUser", null);
				while (cursor.moveToNext()) {
					user = new User();
					user.setUserID(cursor.getInt(1));
					user.setUname(cursor.getString(2));
					user.setImg(cursor.getString(3));
					user.setAge(cursor.getInt(4));
					user.setSex(cursor.getInt(5));
					user.setHeight(cursor.getInt(7));
					user.setPower(cursor.getInt(8));
					if (!StringUtil.isEmptyString(cursor.getString(9)))
						user.setMark(user.changeMarkStrToArray(cursor.getString(9)));
					user.setDis(cursor.getInt(11));//dis
					user.setUserType(cursor.getShort(12));
					user.setEmail(cursor.getString(16));
					user.setPwd(cursor.getString(17));
					user.setCurrency(cursor.getInt(22));
					user.setVipType(cursor.getInt(23));
					user.setCheckEmail(cursor.getString(24));
					user.setShareCount(cursor.getInt(26));//limitShowCount
					user.setIsChangePwd(cursor.getInt(27));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dataBaseHelper.closeDBConnection(cursor, db);
			}
			return user;
		}
	}
	
	
}
