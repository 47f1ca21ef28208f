/*
 * Gates Android logging behind one static switch that starts as false: every method checks
 * MYLOG_SWITCH first and writes nothing while it is off. The one-argument log and the level-based
 * log use a fixed tag, while i takes the caller's tag.
 */
package com.elnera.mbm.util;

import android.util.Log;

public class LogUtil {

    public static Boolean MYLOG_SWITCH = false; // 日志文件总开关

    /**
     * 输出info日志
     * 
     * @param msg
     */
    public static void log(String msg) {
        if (MYLOG_SWITCH) {
            Log.i("QinNi", msg);
        }
    }

    public static void i(String tag, String msg) {
        if (MYLOG_SWITCH) {
            Log.i(tag, msg);
        }
    }

    public enum LOG_ENUM {

        INFO, WARN, ERROR
    }

    /**
     * 按级别输出日志
     * 
     * @param level
     * @param msg
     */
    public static void log(LOG_ENUM level, String msg) {
        if (MYLOG_SWITCH) {
            // Each level maps to the matching Log method; a null level makes the switch throw
            // while logging is on.
            switch (level) {
                case INFO:
                    Log.i("QinNi", msg);
                    break;

                case WARN:
                    Log.w("QinNi", msg);
                    break;

                case ERROR:
                    Log.e("QinNi", msg);
                    break;

            }
        }
    }
}
