/*
 * Lazily created singleton that turns a JSON response holding an "lbs" list into Encounter objects
 * and hands them to EncounterDao for storage; it also passes single user lookups to EncounterDao.
 * The constructor reads the application context from MbmApplication, so that instance must exist
 * before the first getInstance call.
 */
package com.elnera.mbm.service;

import android.content.Context;

import com.elnera.mbm.dao.EncounterDao;
import com.elnera.mbm.model.Encounter;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.model.User;
import com.elnera.mbm.util.JsonUtil;

import java.util.List;

public class EncounterService {

	private static EncounterService encounterService;
	private Context context;
	private EncounterDao encounterDao;

	private EncounterService() {
		context = MbmApplication.getInstance().getApplicationContext();
		encounterDao = EncounterDao.getInstance(context);
	}

	public static EncounterService getInstance() {
		if (encounterService == null) {
			encounterService = new EncounterService();
		}
		return encounterService;
	}

	public boolean saveEncounterList(List<Encounter> encounterList) {
		return encounterDao.saveEncounterList(encounterList);
	}
	public User getUserByUserID(String userID){
		return encounterDao.getUserByUserID(userID);
	}
	/***
	 * 处理附近人列表json数据
	 * @param result
	 * @return boolean：true/false
	 */
	public boolean disposeEncounterJson(String result) {
		// Extracts the "lbs" value as a string and converts it to a list; if the conversion yields
		// null, the method reports false without touching storage.
		String dataString = JsonUtil.getString(result, "lbs");
		List<Encounter> resultObject = JsonUtil.json2List(dataString, Encounter.class);
		if (resultObject != null) {
			return saveEncounterList(resultObject);
		} else {
			return false;
		}
	}
}
