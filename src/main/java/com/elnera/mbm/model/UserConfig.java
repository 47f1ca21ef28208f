/*
 * Bean of user settings with getters and setters and no logic. Four flags are kept as ints instead
 * of booleans, and a start and end time as longs.
 */
package com.elnera.mbm.model;

public class UserConfig {
   /**
    * The flags are ints, so callers compare them against numbers; nothing here limits their
    * values.
    */
   private int isEmailChecked;
   private int isChangePwd;
   private int isPush;
   private int isShare;
   /**
    * These two times are stored exactly as given, with no unit conversion or check that the start
    * comes before the end.
    */
   private long dndStartTime;
   private long dndEndTime;
   

    public int getIsEmailChecked() {
        return isEmailChecked;
    }

    public void setIsEmailChecked(int isEmailChecked) {
        this.isEmailChecked = isEmailChecked;
    }

    public int getIsChangePwd() {
        return isChangePwd;
    }

    public void setIsChangePwd(int isChangePwd) {
        this.isChangePwd = isChangePwd;
    }

    public int getIsPush() {
        return isPush;
    }

    public void setIsPush(int isPush) {
        this.isPush = isPush;
    }

    public int getIsShare() {
        return isShare;
    }

    public void setIsShare(int isShare) {
        this.isShare = isShare;
    }

    public long getDndStartTime() {
        return dndStartTime;
    }

    public void setDndStartTime(long dndStartTime) {
        this.dndStartTime = dndStartTime;
    }

    public long getDndEndTime() {
        return dndEndTime;
    }

    public void setDndEndTime(long dndEndTime) {
        this.dndEndTime = dndEndTime;
    }
}
