/*
 * Caches a server config JSON string: saveConfigData writes the whole string to a file under the
 * image cache path and parses its "gifts" and "sharetags" arrays into static lists. The readers
 * fall back to that file only while the matching list is still null, so once a list is loaded,
 * later file contents are not seen through it. The gift queries build on getAllGiftList, while
 * getBannerInfo rereads the file on every call. The lists are static, so every instance and every
 * caller shares them.
 */
package com.elnera.mbm.util;

import android.annotation.SuppressLint;

import com.elnera.mbm.model.GiftInfo;
import com.elnera.mbm.model.ShareTag;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class LoginConfigUtil {

    private static LoginConfigUtil configUtil;
    /**
     * Null means not loaded yet; the change...ToList methods assign these fields themselves and
     * keep the old value when parsing fails or yields null.
     */
    private static List<GiftInfo> giftList = null;
    private static List<ShareTag> shareTagsList = null;

    public static LoginConfigUtil getInstance() {
        if (configUtil == null) {
            configUtil = new LoginConfigUtil();
        }

        return configUtil;
    }

    public void saveConfigData(String resultStr) {

        // A result StringUtil reports as empty leaves both the file and the lists as they were.
        if (!StringUtil.isEmptyString(resultStr)) {
            FileUtil.createFileByData(FileUtil.getImageCachePath().getAbsolutePath() + File.separator
                            + "cacheConfigFile",
                    StringUtil.getBytesUtf8(resultStr));
            String giftStr = JsonUtil.getString(resultStr, "gifts");
            giftList = changeGiftStrToList(giftStr);
            String shareTagsStr = JsonUtil.getString(resultStr, "sharetags");
            shareTagsList = changeShareTagsStrToList(shareTagsStr);
        }
    }

    public List<GiftInfo> getAllGiftList() {

        // The file is read only while nothing is in memory. The result is an empty list if the
        // file is missing or has no "gifts".
        if (giftList == null) {
            byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator
                    + "cacheConfigFile");
            if (data!=null) {
                String giftStr = JsonUtil.getString(StringUtil.newStringUtf8(data), "gifts");
                if (!StringUtil.isEmptyString(giftStr)) {
                    giftList = changeGiftStrToList(giftStr);
                }
            }
        }

        // A new empty list is returned instead of null, so callers such as getSaleGiftList can
        // iterate without a check; it is not stored, so the file is read again on the next call.
        return giftList != null ? giftList : new ArrayList<GiftInfo>();
    }

    public List<GiftInfo> getSaleGiftList() {

        List<GiftInfo> saleList = new ArrayList<GiftInfo>();
        List<GiftInfo> allList = getAllGiftList();

        for (GiftInfo info : allList) {

            // Only a status of exactly 1 is kept, in the order of getAllGiftList.
            if (info.getStatus() == 1) {// 上架的礼物

                saleList.add(info);
            }
        }

        return saleList;
    }

    @SuppressWarnings("unchecked")
    private List<GiftInfo> changeGiftStrToList(String giftListStr) {

        List<GiftInfo> list;
        try {
            // The unchecked cast trusts json2List; the field is replaced only on a non-null
            // result, so a failed parse returns the earlier list, or null if there was none.
            list = (List<GiftInfo>) JsonUtil.json2List(giftListStr, GiftInfo.class);
            if (list != null) {
                giftList = list;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return giftList;
    }

    public GiftInfo getGiftInfo(int giftID) {
        List<GiftInfo> list = getAllGiftList();
        GiftInfo info;
        for (Iterator it = list.iterator(); it.hasNext();) {
            info = (GiftInfo) it.next();

            // The first gift with a matching ID wins; later duplicates are never reached.
            if (info.getGiftID() == giftID) {
                return info;
            }

        }
        // A missing ID gives a default-constructed GiftInfo rather than null.
        return new GiftInfo();
    }

    public String getGiftImgUrl(GiftInfo info) {
        // Builds a relative path, not a URL: an img of "a.png" gives "gift/a.png" where
        // File.separator is "/".
        String path = "gift" + File.separator + info.getImg();
        return path;
    }

    public List<ShareTag> getShareTagsList() {

        // Like getAllGiftList: the file is read only while nothing is in memory.
        if (shareTagsList == null) {
            byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator
                    + "cacheConfigFile");
            if (data != null) {
                String shareTagsStr = JsonUtil.getString(StringUtil.newStringUtf8(data), "sharetags");
                if (!StringUtil.isEmptyString(shareTagsStr)) {
                    // The return value is not needed because changeShareTagsStrToList sets
                    // shareTagsList itself.
                    changeShareTagsStrToList(shareTagsStr);
                }
            }
        }
        // Unlike getAllGiftList, this returns null when neither memory nor the file holds tags.
        return shareTagsList;
    }

    @SuppressWarnings("unchecked")
    private List<ShareTag> changeShareTagsStrToList(String shareTagsStr) {

        List<ShareTag> list;
        try {
            list = (List<ShareTag>) JsonUtil.json2List(shareTagsStr, ShareTag.class);
            if (list != null) {
                shareTagsList = list;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return shareTagsList;
    }

    public HashMap<String, String> getBannerInfo() {

        // No banner data is kept in memory, so the file is read on every call; the map stays empty
        // when the file or "rankingBanner" is missing.
        byte[] data = FileUtil.getFileDataByPath(FileUtil.getImageCachePath().getAbsolutePath() + File.separator
                + "cacheConfigFile");
        HashMap<String, String> bannerInfoMap = new HashMap<String, String>();
        if (data !=null) {
            String bannerStr = JsonUtil.getString(StringUtil.newStringUtf8(data), "rankingBanner");
            if (!StringUtil.isEmptyString(bannerStr)) {
                // The "rankingBanner" value is parsed again as JSON, and whatever getString
                // returns for img and url is stored as is.
                String img = JsonUtil.getString(bannerStr, "img");
                String url = JsonUtil.getString(bannerStr, "url");
                bannerInfoMap.put("img", img);
                bannerInfoMap.put("url", url);
            }
        }

        return bannerInfoMap;
    }
}
