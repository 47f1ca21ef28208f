/*
 * Stores and reads chat messages in the messages table of the app's SQLite database through one
 * shared instance. Each method holds DataBaseHelper.lock for its whole body, opens the database
 * from the helper, runs its statement, and passes the connection (and cursor, if any) to
 * closeDBConnection in a finally block. The logged-in user from MbmApplication.getUser_2() is
 * written into currentUserid on insert, and most queries, updates and deletes filter on it so that
 * different accounts' rows on one device stay apart. Failures are caught and printed, and callers
 * get false, zero, an empty result or null instead of an exception.
 */
package com.elnera.mbm.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnera.mbm.R;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.MessageInfo;
import com.elnera.mbm.model.User;
import com.elnera.mbm.util.ExpressionUtil;
import com.elnera.mbm.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageInfoDao {
	/**
	 * Helper the connections come from; DataBaseHelper.lock is the monitor every method below
	 * synchronizes on.
	 */
	private DataBaseHelper dataBaseHelper;
	/**
	 * Single instance handed out by getInstance.
	 */
	private static MessageInfoDao messageInfoDao;

	private MessageInfoDao(Context context) {
		dataBaseHelper = DataBaseHelper.getInstance(context);
	}

	/**
	 * An existing instance is returned as is, so the context argument only matters on the first
	 * call.
	 */
	public static MessageInfoDao getInstance(Context context) {
		if (messageInfoDao == null) {
			messageInfoDao = new MessageInfoDao(context);
		}
		return messageInfoDao;
	}

	/**
	 * 插入单条消息
	 */
	public boolean insertMsg(MessageInfo msg) {
		// The lock is held across opening, writing and closing, so no other method of this class
		// can use or close the connection mid-statement.
		synchronized (DataBaseHelper.lock) {
			// user.getUserID() is evaluated inside the try, so if getUser_2 returns null the
			// failure is caught and reported as false.
			User user = MbmApplication.getInstance().getUser_2();
			SQLiteDatabase db = null;
			boolean result = true;
			try {

				db = dataBaseHelper.getWritableDatabase();

				// No lookup is done first. sendState is always written as 0 whatever the message
				// carries, and currentUserid comes from the logged-in user rather than the
				// message.
				db.execSQL(
						"INSERT INTO messages(userid,toUserID,msg,date,froms,msgType,msgID,mark,sendFileState,sendState,state,uniqueid,isread,currentUserid) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { msg.getUserid(), msg.getToUserId(),
								msg.getMsg(), msg.getDate(), msg.getFrom(), msg.getMsgType(),
								msg.getMsgID(), msg.getMark(), msg.getSendFileState(),
								0,
								msg.getState(),msg.getUniqueid(),msg.getIsread(), user.getUserID() }

				);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, including one raised by the insert itself, is reported to the
				// caller only as false.
				result = false;

			} finally {

				dataBaseHelper.closeDBConnection(null, db);
			}

			return result;
		}
	}

	/**
	 * 插入或更新上线提示消息
	 */
	public boolean updateOnlineNoticeMsg(MessageInfo msg) {
		// The update-then-insert pair below runs under the lock, so no other method here can add a
		// row between the two steps.
		synchronized (DataBaseHelper.lock) {

			User user = MbmApplication.getInstance().getUser_2();
			SQLiteDatabase db = null;
			boolean result = true;
			try {

				db = dataBaseHelper.getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("userid", msg.getUserid());
				cv.put("toUserID", msg.getToUserId());
				cv.put("msgType", msg.getMsgType());
				cv.put("msg", msg.getMsg());
				cv.put("date", msg.getDate());
				cv.put("froms", msg.getFrom());
				cv.put("msgID", msg.getMsgID());
				cv.put("mark", msg.getMark());
				cv.put("sendFileState", msg.getSendFileState());
				// sendState is reset to 0 on both the update path and the insert path.
				cv.put("sendState", 0);
				cv.put("uniqueid", msg.getUniqueid());
				cv.put("isread", msg.getIsread());
				cv.put("currentUserid", user.getUserID());
				cv.put("state", msg.getState());
				// 更新已有数据，没有则插入
				String whereClause = "userid=? and toUserID=? and msgType=?";
				// The match is on sender, receiver and the fixed type "10", not on the message's
				// own msgType and not on currentUserid; every matching row is overwritten with
				// these values.
				String[] whereArgs = { msg.getUserid(), msg.getToUserId(),
						"10" };
				// update returns the number of rows changed. Example: with no earlier type-10 row
				// for this pair it returns 0 and the row is inserted; with one earlier row it
				// returns 1 and nothing is inserted.
				long count = db.update("messages", cv,
						whereClause, whereArgs);
				if (count == 0) {
					// insert signals failure by returning -1 rather than throwing, so the result
					// must be checked here for false to be returned.
					if (db.insert("messages", null, cv) == -1) {
						result = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = false;

			} finally {

				dataBaseHelper.closeDBConnection(null, db);
			}

			return result;
		}
	}

	/**
	 * 批量保存消息
	 * 
	 * @return false 失败
	 */
	public boolean saveMsgList(List<MessageInfo> messageList) {
		synchronized (DataBaseHelper.lock) {
			User user = MbmApplication.getInstance().getUser_2();
			// Records whether at least one non-null message was written; an empty list, or one
			// holding only nulls, returns false even though nothing failed.
			boolean hasData = false;
			SQLiteDatabase db = null;
			try {

				db = dataBaseHelper.getWritableDatabase();
				// All rows go in one transaction, so either the whole batch is committed or, after
				// any exception, none of it is.
				db.beginTransaction();
				for (MessageInfo msg : messageList) {
					if (msg != null) {
						// Type-10 rows follow the same update-or-insert rule as
						// updateOnlineNoticeMsg. A batch holding several type-10 messages for one
						// pair therefore leaves a single row carrying the last one's values.
						if (msg.getMsgType() == 10) {
							// 上线提示消息只保留一条，更新或插入
							ContentValues cv = new ContentValues();
							cv.put("userid", msg.getUserid());
							cv.put("toUserID", msg.getToUserId());
							cv.put("msgType", msg.getMsgType());
							cv.put("msg", msg.getMsg());
							cv.put("date", msg.getDate());
							cv.put("froms", msg.getFrom());
							cv.put("msgID", msg.getMsgID());
							cv.put("mark", msg.getMark());
							cv.put("sendFileState", msg.getSendFileState());
							cv.put("sendState",
									0);
							cv.put("uniqueid", msg.getUniqueid());
							cv.put("isread", msg.getIsread());
							cv.put("currentUserid", user.getUserID());
							cv.put("state", msg.getState());
							// 更新已有数据，没有则插入
							String whereClause = "userid=? and toUserID=? and msgType=?";
							String[] whereArgs = {
									msg.getUserid(),
									msg.getToUserId(),
									"10" };
							long count = db.update(
									"messages", cv,
									whereClause, whereArgs);
							if (count == 0) {
								db.insert("messages",
										null, cv);
							}

						} else {
							// Every other type is appended with the same column list as insertMsg.
							db.execSQL(
									"insert into messages(userid,toUserID,msg,date,froms,msgType,msgID,mark,sendFileState,sendState,state,uniqueid,isread,currentUserid) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
									new Object[] {
											msg.getUserid(),
											msg.getToUserId(),
											msg.getMsg(),
											msg.getDate(),
											msg.getFrom(),
											msg.getMsgType(),
											msg.getMsgID(),
											msg.getMark(),
											msg.getSendFileState(),
											0,
											msg.getState(), msg.getUniqueid(),
											msg.getIsread(), user.getUserID() });
						}
						hasData = true;
					}

				}
				// Must come after the loop: endTransaction in the finally block commits only if
				// this call was reached.
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();
				// Returning from the catch still runs finally, which ends the transaction without
				// it being marked successful, so the rows written so far are rolled back. A null
				// list also ends up here through the loop's exception.
				return false;

			} finally {
				// inTransaction avoids ending a transaction that was never begun, for example when
				// opening the database threw.
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}

				dataBaseHelper.closeDBConnection(null, db);
			}

			return hasData;
		}
	}

	/**
	 * 更新消息发送文件的状态
	 */
	public void updateSendFileState(String msg, String toUserId,
			String sendFileState) {
		synchronized (DataBaseHelper.lock) {
			User user = MbmApplication.getInstance().getUser_2();
			SQLiteDatabase db = null;
			try {

				db = dataBaseHelper.getWritableDatabase();
				// Rows are found by receiver and message text, so every message to that user with
				// identical text gets the new state. getSendFileState reads back with the same
				// key.
				db.execSQL(
						"update messages set sendFileState = ? where currentUserid = ? and toUserID = ?  and msg = ? ",
						new Object[] { sendFileState, user.getUserID(),
								toUserId, msg });
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(null, db);
			}

		}
	}

	/**
	 * 查询消息发送文件的状态
	 */
	public int getSendFileState(String msg, String toUserId) {
		synchronized (DataBaseHelper.lock) {
			int sendState = 0;
			Cursor cursor = null;
			SQLiteDatabase db = null;
			User user = MbmApplication.getInstance().getUser_2();
			try {

				db = dataBaseHelper.getReadableDatabase();
				String sql = "select sendFileState from messages where currentUserid = ? and toUserID = ?  and msg = ? ";
				cursor = db.rawQuery(sql, new String[] { user.getUserID() + "",
						toUserId, msg });
				// sendState stays 0 when no row matches; if several rows share the text, the value
				// from the last row the cursor returns wins.
				while (cursor.moveToNext()) {
					sendState = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(cursor, db);
			}
			return sendState;

		}
	}

	/**
	 * 根据用户id将当前用户与其的消息标记为已读
	 */
	public void updateIsReadState(String toUserId) {
		synchronized (DataBaseHelper.lock) {
			User user = MbmApplication.getInstance().getUser_2();
			SQLiteDatabase db = null;
			try {

				db = dataBaseHelper.getWritableDatabase();
				// Marks the whole conversation as read, which removes it from countUnReadMsg and
				// countUnReadMsgByToUserID, since both count isread = 0.
				db.execSQL(
						"update messages set isread = ? where currentUserid = ? and touserid = ? ",
						new Object[] { "1",
								user.getUserID(), toUserId });
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(null, db);
			}
		}
	}

	/**
	 * 根据用户id将当前用户与其的消息状态更新为1
	 */
	public void updateState(String toUserId) {
		synchronized (DataBaseHelper.lock) {
			User user = MbmApplication.getInstance().getUser_2();
			SQLiteDatabase db = null;
			try {

				db = dataBaseHelper.getWritableDatabase();
				// Sets state to 1 for the whole conversation, after which getStateByToUserID
				// returns 0 for this user until a new state-0 row is stored.
				db.execSQL(
						"update messages set state = ? where currentUserid = ? and toUserID = ? ",
						new Object[] { "1",
								user.getUserID(), toUserId });
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(null, db);
			}

		}
	}

	/**
	 * 根据唯一标识uniqueid更新消息的发送状态
	 */
	public void updateSendState(String uniqueid, String sendState) {
		synchronized (DataBaseHelper.lock) {
			User user = MbmApplication.getInstance().getUser_2();
			SQLiteDatabase db = null;
			try {

				db = dataBaseHelper.getWritableDatabase();
				// Unlike updateSendFileState, the row is identified by uniqueid rather than by
				// text.
				db.execSQL(
						"update messages set sendState = ? where currentUserid = ? and uniqueid = ? ",
						new Object[] { sendState, user.getUserID(), uniqueid });
				// Logged only when execSQL did not throw; it does not tell whether any row
				// matched.
				LogUtil.log(LogUtil.LOG_ENUM.INFO, "修改消息状态为:" + sendState);
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(null, db);
			}

		}

	}

	/**
	 * 删除与指定用户的指定msgID的消息
	 */
	public void delMsgByToUserIDAndType(String touserid, String msgID) {
		synchronized (DataBaseHelper.lock) {
			User user = MbmApplication.getInstance().getUser_2();
			SQLiteDatabase db = null;
			try {

				db = dataBaseHelper.getWritableDatabase();
				// Rows are picked by msgID, not msgType, and every matching row with this user is
				// deleted.
				db.execSQL(
						"delete from messages where currentUserid = ? and toUserID = ? and msgID = ? ",
						new Object[] { user.getUserID(), touserid, msgID });
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(null, db);
			}

		}

	}

	/**
	 * 根据消息id删除消息
	 */

	public void delMsgByID(String id) {
		synchronized (DataBaseHelper.lock) {
			User user = MbmApplication.getInstance().getUser_2();
			SQLiteDatabase db = null;
			try {

				db = dataBaseHelper.getWritableDatabase();
				// id is the row's own id column, the one read into MessageInfo.setId by the
				// queries below; the currentUserid filter limits the delete to the logged-in
				// user's rows.
				db.execSQL(
						"delete from messages where currentUserid = ? and id = ? ",
						new Object[] { user.getUserID(), id });
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(null, db);
			}
		}

	}

	/**
	 * 清理与列表中各用户的聊天记录
	 */
	public void delMsgByUserList(List<Integer> delUserList) {

		synchronized (DataBaseHelper.lock) {
			User user = MbmApplication.getInstance().getUser_2();
			SQLiteDatabase db = null;
			try {

				db = dataBaseHelper.getWritableDatabase();
				// One transaction for the whole list: if any delete throws, the exception is only
				// printed and finally rolls back every delete, so either all listed conversations
				// are cleared or none is.
				db.beginTransaction();
				for (Integer toUserID : delUserList) {
					db.execSQL(
							"delete from messages where currentUserid = ? and toUserID = ?",
							new Object[] { user.getUserID(), toUserID });
				}
				db.setTransactionSuccessful();
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				// As in saveMsgList, endTransaction commits only when setTransactionSuccessful was
				// reached.
				if (db != null && db.inTransaction()) {
					db.endTransaction();
				}

				dataBaseHelper.closeDBConnection(null, db);
			}
		}

	}

	/**
	 * 按照分页查询与指定用户的所有消息信息
	 */
	public ArrayList<MessageInfo> getMsgAll(Integer start, Integer result,
			String toUserId) {
		synchronized (DataBaseHelper.lock) {
			ArrayList<MessageInfo> msgList = new ArrayList<MessageInfo>();
			Cursor cursor = null;
			SQLiteDatabase db = null;
			User user = MbmApplication.getInstance().getUser_2();
			try {

				db = dataBaseHelper.getReadableDatabase();
				// start is 1-based, giving an offset of (start - 1) * result. Example: start 2
				// with result 20 skips the 20 newest messages and takes the next 20, and the outer
				// select reorders that page oldest first.
				String sql = "select * from (select * from messages where currentUserid = ? and toUserID = ? order by date desc limit ?,?) order by date asc";
				cursor = db.rawQuery(sql, new String[] {
						user.getUserID() + "", toUserId,
						String.valueOf((start - 1) * result),
						String.valueOf(result) });
				// Columns are read by position, so this mapping depends on the table's column
				// order: id, userid, toUserID, msg, date, froms, msgType, msgID, mark,
				// sendFileState, sendState, state, uniqueid, isread.
				while (cursor.moveToNext()) {
					MessageInfo message = new MessageInfo();
					message.setId(cursor.getInt(0));
					message.setUserid(cursor.getString(1));
					message.setToUserId(cursor.getString(2));
					message.setMsg(cursor.getString(3));
					message.setDate(cursor.getString(4));
					message.setFrom(cursor.getString(5));
					message.setMsgType(cursor.getInt(6));
					message.setMsgID(cursor.getInt(7));
					message.setMark(cursor.getString(8));
					message.setSendFileState(cursor.getInt(9));
					message.setSendState(cursor.getInt(10));
					message.setState(cursor.getInt(11));
					message.setUniqueid(cursor.getString(12));
					message.setIsread(cursor.getInt(13));
					msgList.add(message);
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(cursor, db);
			}
			// After an error, whatever was collected before it is returned, possibly an empty
			// list.
			return msgList;
		}
	}

	/**
	 * 统计与指定用户的指定msgID的消息数量
	 */
	public int getMsgByPay(String toUserId,String msgID) {
		synchronized (DataBaseHelper.lock) {
			int result = 0;
			Cursor cursor = null;
			SQLiteDatabase db = null;
			User user = MbmApplication.getInstance().getUser_2();
			try {

				db = dataBaseHelper.getReadableDatabase();
				String sql = "select count(0) from messages where currentUserid = ? and toUserID = ? and msgID = ? ";
				cursor = db.rawQuery(sql, new String[] { user.getUserID() + "", toUserId,
						msgID });
				// count(0) yields exactly one row, so moveToNext succeeds whenever the query ran,
				// and 0 then means no matching message.
				if (cursor.moveToNext()) {
					result = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(cursor, db);
			}
			return result;
		}

	}

	/**
	 * 分页查询有消息往来的用户id，以"-"分隔
	 */
	public String getUserGroupByLoginID(Integer start, Integer result) {
		synchronized (DataBaseHelper.lock) {
			String currentUserGoups = "";
			Cursor cursor = null;
			SQLiteDatabase db = null;
			User user = MbmApplication.getInstance().getUser_2();
			try {
				db = dataBaseHelper.getReadableDatabase();
				// Unlike getMsgAll, start is 0-based here: the offset is start * result, so start
				// 0 with result 10 returns the first ten partners. Grouping makes each toUserID
				// appear once, and pages are ordered by the rowid carried out of each group.
				String sql = "select toUserID from (select rowid rid,toUserID from (select rowid rid ,m.* from messages m where currentUserid = ? order by isread)where currentUserid = ?  group by toUserID ) order by rid  limit ?,?";
				cursor = db.rawQuery(sql, new String[] { user.getUserID() + "",
						user.getUserID() + "", String.valueOf(start * result),
						String.valueOf(result) });
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					if (id != null) {
						// Builds a dash-separated list; partners 12, 34 and 56 give "12-34-56-"
						// before the trailing dash is cut below.
						currentUserGoups += id + "-";
					}
				}
				// Skipped when nothing matched, so the method returns an empty string rather than
				// failing in substring.
				if (currentUserGoups.length() > 0) {

					currentUserGoups = currentUserGoups.substring(0,
							currentUserGoups.length() - 1);
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(cursor, db);
			}
			return currentUserGoups;
		}
	}

	/**
	 * 查询最后一条信息
	 */
	public MessageInfo getLastMsgByToUserID(String toUserId) {
		synchronized (DataBaseHelper.lock) {
			MessageInfo messageInfo = null;
			Cursor cursor = null;
			SQLiteDatabase db = null;
			User user = MbmApplication.getInstance().getUser_2();
			try {
				db = dataBaseHelper.getReadableDatabase();
				// The latest message is the one with the highest id, which follows insertion order
				// rather than the date column.
				String sql = "select * from messages where currentUserid = ? and toUserID = ? order by id desc limit 0,1 ";
				cursor = db.rawQuery(
						sql,
						new String[] { user.getUserID() + "",
								 toUserId});
				// limit 1 yields at most one row; with none, null is returned.
				while (cursor.moveToNext()) {
					messageInfo = new MessageInfo();
					messageInfo.setId(cursor.getInt(0));
					messageInfo.setUserid(cursor.getString(1));
					messageInfo.setToUserId(cursor.getString(2));
					messageInfo.setMsg(cursor.getString(3));
					messageInfo.setDate(cursor.getString(4));
					messageInfo.setFrom(cursor.getString(5));
					messageInfo.setMsgType(cursor.getInt(6));
					messageInfo.setMsgID(cursor.getInt(7));
					messageInfo.setMark(cursor.getString(8));
					messageInfo.setSendFileState(cursor.getInt(9));
					messageInfo.setSendState(cursor.getInt(10));
					messageInfo.setState(cursor.getInt(11));
					messageInfo.setUniqueid(cursor.getString(12));
					messageInfo.setIsread(cursor.getInt(13));
					// Rows with msgID 107 have their text replaced by a localized string resource
					// instead of the stored content.
					if (messageInfo.getMsgID() == 107) {
						messageInfo
								.setMsg(MbmApplication
										.getInstance()
										.getString(
												R.string.noPermissionToTalkWithGril));
					} else {
						// Every other row has its text passed through ExpressionUtil.checkMsg with
						// the stored type, and the result replaces msg.
						String msgContent = ExpressionUtil.checkMsg(
								messageInfo.getMsgType(), messageInfo.getMsg());
						messageInfo.setMsgType(cursor.getInt(6));
						messageInfo.setMsg(msgContent);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				dataBaseHelper.closeDBConnection(cursor, db);
			}
			return messageInfo;
		}
	}

	/**
	 * 与指定用户是否有state为0的消息，有则返回1
	 */
	public int getStateByToUserID(String toUserId) {
		synchronized (DataBaseHelper.lock) {
			int result = 0;
			Cursor cursor = null;
			SQLiteDatabase db = null;
			User user = MbmApplication.getInstance().getUser_2();
			try {
				db = dataBaseHelper.getReadableDatabase();
				String sql = "select * from messages where currentUserid = ? and toUserID = ? and state = ?";
				cursor = db.rawQuery(
						sql,
						new String[] { user.getUserID() + "", toUserId,
								"0" });
				// Only existence matters: the first matching row sets the result to 1, and no
				// count is taken.
				if (cursor.moveToNext()) {
					result = 1;
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(cursor, db);
			}
			return result;
		}
	}

	/**
	 * 得到未阅读消息数
	 */
	public int countUnReadMsg() {
		synchronized (DataBaseHelper.lock) {
			int result = 0;
			Cursor cursor = null;
			SQLiteDatabase db = null;
			User user = MbmApplication.getInstance().getUser_2();
			try {

				db = dataBaseHelper.getReadableDatabase();
				// Counts unread rows across all of the logged-in user's conversations.
				String sql = "select count(0) from messages where currentUserid = ? and isread = ? ";
				cursor = db.rawQuery(
						sql,
						new String[] { user.getUserID() + "",
								 "0" });
				while (cursor.moveToNext()) {
					result = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(cursor, db);
			}
			return result;
		}
	}
	
	
	/**
	 * 得到与指定用户的未阅读消息数
	 */
	public int countUnReadMsgByToUserID(String toUserId) {
		synchronized (DataBaseHelper.lock) {
			int result = 0;
			Cursor cursor = null;
			SQLiteDatabase db = null;
			User user = MbmApplication.getInstance().getUser_2();
			try {

				db = dataBaseHelper.getReadableDatabase();
				// The same count as countUnReadMsg, narrowed to one partner.
				String sql = "select count(0) from messages where currentUserid = ? and isread = ? and  toUserID = ?";
				cursor = db.rawQuery(
						sql,
						new String[] { user.getUserID() + "",
								 "0", toUserId});
				while (cursor.moveToNext()) {
					result = cursor.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();

			} finally {

				dataBaseHelper.closeDBConnection(cursor, db);
			}
			return result;
		}
	}

}
