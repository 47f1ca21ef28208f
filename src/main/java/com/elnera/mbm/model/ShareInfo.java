/*
 * Holds four strings, shareself, shareother, sharewxself and sharewxother, with getters and
 * setters and no logic. Any of them may be null until it is set.
 */
package com.elnera.mbm.model;

public class ShareInfo {
    private String shareself;
    private String shareother;
    private String sharewxself;
    private String sharewxother;
    public String getShareself() {
        return shareself;
    }
    public void setShareself(String shareself) {
        this.shareself = shareself;
    }
    public String getShareother() {
        return shareother;
    }
    public void setShareother(String shareother) {
        this.shareother = shareother;
    }
    public String getSharewxself() {
        return sharewxself;
    }
    public void setSharewxself(String sharewxself) {
        this.sharewxself = sharewxself;
    }
    public String getSharewxother() {
        return sharewxother;
    }
    public void setSharewxother(String sharewxother) {
        this.sharewxother = sharewxother;
    }
    
}
