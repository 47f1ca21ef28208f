/*
 * Reads the server's JSON replies: getCode and getErrorMsg turn the status code into a message,
 * getString and getObject read single values, and json2bean and json2List map objects and arrays
 * onto Java classes by reflection. Entry points return null, or code 1, on bad input instead of
 * throwing; mapping runs through toBean, which fills fields, and convert, which turns each value
 * into the target type and calls toBean again for nested objects.
 */
package com.elnera.mbm.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务器返回的JSON解析工具。返回格式为 {"code":N, ...}，code为0表示成功。
 */
public class JsonUtil {

	/**
	 * 数据为空、不是JSON或没有code时返回的错误码（按网络错误处理）
	 */
	private static final int CODE_NETWORK_ERROR = 1;

	/**
	 * 取返回数据中的code，0表示成功；数据为空或无法解析时返回非0
	 */
	public static int getCode(String json) {
		// Empty text, text that isn't a JSON object and a reply without code all give
		// CODE_NETWORK_ERROR, which getErrorMsg shows as the connection-failure message.
		JSONObject object = parseObject(json);
		if (object == null || !object.has("code")) {
			return CODE_NETWORK_ERROR;
		}
		try {
			return object.getInt("code");
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "解析code失败:" + json);
			return CODE_NETWORK_ERROR;
		}
	}

	/**
	 * 根据错误码取错误提示
	 */
	public static String getErrorMsg(int code) {
		switch (code) {
		case 1:
			return "网络连接失败，请稍候再试";
		case 2:
			return "账号或密码错误";
		case 4:
			return "登录已过期，请重新登录";
		case 10:
			return "邮箱已存在";
		case 11:
			return "您的微博还未绑定用户，请先注册";
		case 12:
			return "用户不存在";
		case 14:
			return "您没有权限查看";
		case 20:
			return "收藏已满";
		case 25:
			return "美币不足";
		case 28:
			return "微博授权已过期，请重新授权";
		case 29:
			return "限量秀不存在";
		case 43:
			return "每月只能兑换一次";
		case 44:
			return "您上次已经求更多了，不能再求了哦~";
		case 51:
			return "不能给自己发视频";
		case 52:
			return "只能给自己的粉丝发视频哦~";
		case 53:
			return "您被禁言了";
		default:
			return "操作失败，请稍候再试";
		}
	}

	/**
	 * 取key对应的值的文本：字符串原样返回，对象和数组返回其JSON文本，没有时返回null
	 */
	public static String getString(String json, String key) {
		JSONObject object = parseObject(json);
		if (object == null) {
			return null;
		}
		Object value = object.opt(key);
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		// Numbers and booleans come back as text, e.g. 12 as "12"; nested objects and arrays as
		// their JSON text.
		return value.toString();
	}

	/**
	 * 取key对应的值：整数为Integer，超出int的为Long，数组为List，没有时返回null
	 */
	public static Object getObject(String json, String key) {
		JSONObject object = parseObject(json);
		if (object == null) {
			return null;
		}
		// Arrays become List at every depth and JSON null becomes null, but nested objects stay
		// JSONObject.
		return unwrap(object.opt(key));
	}

	/**
	 * 把JSON对象按字段名填充到clazz的实例中，解析失败返回null
	 */
	public static Object json2bean(String json, Class<?> clazz) {
		JSONObject object = parseObject(json);
		if (object == null) {
			return null;
		}
		try {
			return toBean(object, clazz);
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "JSON转换为" + clazz.getName() + "失败:" + e.getMessage());
			return null;
		}
	}

	/**
	 * 把JSON数组转换为clazz的列表（clazz可以是String等简单类型），解析失败返回null
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> json2List(String json, Class<T> clazz) {
		if (StringUtil.isEmptyString(json)) {
			return null;
		}
		try {
			Object value = new JSONTokener(json).nextValue();
			if (!(value instanceof JSONArray)) {
				return null;
			}
			JSONArray array = (JSONArray) value;
			List<T> list = new ArrayList<T>();
			for (int i = 0; i < array.length(); i++) {
				// Null or unmappable elements are dropped, so the list can be shorter than the
				// array; an element that throws, e.g. "abc" for Integer, makes the whole call
				// return null.
				Object item = convert(array.opt(i), clazz);
				if (item != null) {
					list.add((T) item);
				}
			}
			return list;
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "JSON转换为" + clazz.getName() + "列表失败:" + e.getMessage());
			return null;
		}
	}

	private static JSONObject parseObject(String json) {
		if (StringUtil.isEmptyString(json)) {
			return null;
		}
		try {
			Object value = new JSONTokener(json).nextValue();
			return value instanceof JSONObject ? (JSONObject) value : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static Object unwrap(Object value) {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(unwrap(array.opt(i)));
			}
			return list;
		}
		return value;
	}

	private static Object toBean(JSONObject object, Class<?> clazz) throws Exception {
		// The class needs a no-argument constructor of any visibility; without one this throws and
		// json2bean returns null.
		Constructor<?> constructor = clazz.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object bean = constructor.newInstance();
		// Walks from clazz up to, but not including, Object, so inherited fields are filled; a
		// name declared at two levels is set at both.
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.isSynthetic()
						|| !object.has(field.getName())) {
					continue;
				}
				try {
					Object value = convert(object.opt(field.getName()), field.getType());
					// A JSON null, or a value convert can't map, leaves the field at its
					// constructed value.
					if (value != null) {
						field.setAccessible(true);
						field.set(bean, value);
					}
				} catch (Exception e) {
					// A field that fails is logged and skipped, so one bad value doesn't lose the
					// rest of the bean.
					LogUtil.log(LogUtil.LOG_ENUM.WARN, "字段" + field.getName() + "解析失败:" + e.getMessage());
				}
			}
		}
		return bean;
	}

	/**
	 * 把JSON值转换为type类型，值为null时返回null
	 */
	private static Object convert(Object value, Class<?> type) throws Exception {
		// Checks run in fixed order: String, numbers, booleans, arrays, already-matching types,
		// then beans from an object or from text holding an object.
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		if (type == String.class) {
			return value.toString();
		}
		if (type == int.class || type == Integer.class) {
			// Narrowing follows Java casts: "1.5" parses to a Double and gives 1, and a long
			// beyond int range wraps.
			return toNumber(value).intValue();
		}
		if (type == long.class || type == Long.class) {
			return toNumber(value).longValue();
		}
		if (type == double.class || type == Double.class) {
			return toNumber(value).doubleValue();
		}
		if (type == float.class || type == Float.class) {
			return toNumber(value).floatValue();
		}
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean) {
				return value;
			}
			if (value instanceof Number) {
				// Non-zero numbers are true; text counts only as "true" in any case or "1", so
				// "yes" is false.
				return ((Number) value).intValue() != 0;
			}
			String str = value.toString().trim();
			return "true".equalsIgnoreCase(str) || "1".equals(str);
		}
		if (type.isArray()) {
			JSONArray array = toArray(value);
			Class<?> componentType = type.getComponentType();
			// Null elements leave the array's default (0, false or null) at their index, keeping
			// positions aligned.
			Object result = Array.newInstance(componentType, array.length());
			for (int i = 0; i < array.length(); i++) {
				Object item = convert(array.opt(i), componentType);
				if (item != null) {
					Array.set(result, i, item);
				}
			}
			return result;
		}
		if (type.isInstance(value)) {
			return value;
		}
		if (value instanceof JSONObject) {
			return toBean((JSONObject) value, type);
		}
		if (value instanceof String) {
			JSONObject object = parseObject((String) value);
			return object == null ? null : toBean(object, type);
		}
		return null;
	}

	private static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1 : 0;
		}
		String str = value.toString().trim();
		try {
			// Long is tried first so whole numbers keep full precision; other text goes to double,
			// and text that is neither throws NumberFormatException.
			return Long.parseLong(str);
		} catch (NumberFormatException e) {
			return Double.parseDouble(str);
		}
	}

	private static JSONArray toArray(Object value) throws Exception {
		if (value instanceof JSONArray) {
			return (JSONArray) value;
		}
		return new JSONArray(value.toString());
	}
}
