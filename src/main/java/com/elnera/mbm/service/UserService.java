/*
 * Lazily created singleton that passes user saves and lookups straight to UserDao and adds no
 * logic of its own. The constructor takes the context from MbmApplication, so that instance must
 * exist before the first getInstance call.
 */
package com.elnera.mbm.service;

import android.content.Context;

import com.elnera.mbm.dao.UserDao;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;

import java.util.List;

/****
 * 用户服务类
 * 
 */
public class UserService {

	private static UserService userService;
	private UserDao userDao;
	private Context context;

	private UserService() {
		context = MbmApplication.getInstance().getApplicationContext();
		userDao = UserDao.getInstance(context);
	}

	public static UserService getInstance() {
		if (userService == null) {
			userService = new UserService();
		}
		return userService;
	}

	public boolean saveUserList(List<User> userList) {
		return userDao.saveUserList(userList);
	}

	/**
	 * userIDs is passed through unchanged; its expected format is left to UserDao.
	 */
	public List<User> getAllMessageUser(String userIDs) {
		return userDao.getAllMessageUser(userIDs);
	}

	public String getNotInUser(String userIDs) {
		return userDao.getNotInUser(userIDs);
	}

	public boolean saveUser(User user) {
		return userDao.saveUser(user);
	}
}
