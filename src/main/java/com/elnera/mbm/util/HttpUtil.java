/*
 * Builds signed download requests and download URLs for files kept in storage buckets.
 * addAliyunHttpAuth strips the query from a connection's URL and takes the last two path segments
 * as user ID and file name. It then signs a GET for "/bucket/user/file" with the current GMT date
 * and sets the Authorization and Date headers. getFileDownloadUrl joins the configured storage
 * URL, the bucket and the file path.
 */
package com.elnera.mbm.util;

import com.elnera.mbm.http.RestfulHelper;
import com.elnera.mbm.model.MbmApplication;

import java.net.HttpURLConnection;
import java.util.Date;

public class HttpUtil
{

	public static void addAliyunHttpAuth(HttpURLConnection conn)
	{
		String urlString = conn.getURL().toString();
		// The query is dropped so that the bucket lookup and the signed resource see only the
		// path; ".../b/u42/a.jpg?x-user=u42" becomes ".../b/u42/a.jpg".
		int index = urlString.lastIndexOf("?");
		if (-1 != index)
		{
			urlString = urlString.substring(0, index);
		}

		String[] segmentStr = urlString.split("/");
		if (null != segmentStr)
		{
			int length = segmentStr.length;

			// With fewer than two segments there is no user/file pair, and the connection is left
			// without headers.
			if (length >= 2)
			{
				String userID = segmentStr[length - 2];
				String fileName = segmentStr[length - 1];
				String bucketName = Utils.getBucketName(urlString);
				String resource = "/" + bucketName + "/" + userID + "/" + fileName;
				// The same string is signed and sent as the Date header, so both carry one
				// timestamp.
				String dateStr = Utils.getGMTDate(new Date());
				String authorization;
				// Chat-bucket files are signed with the chat key ID and key; every other bucket
				// uses the account and password.
				if (!bucketName.equals(MbmApplication.getInstance().getS3ChatBucket()))
				{
					authorization = Utils.generateAuthorization(MbmApplication.getInstance().getS3Account(), MbmApplication.getInstance().getS3Pwd(),
							RestfulHelper.RequestMethod.GET.toString(), "", "", dateStr, "", resource);
				}
				else
				{
					authorization = Utils.generateAuthorization(MbmApplication.getInstance().getS3ChatKeyID(), MbmApplication.getInstance().getS3ChatKey(),
							RestfulHelper.RequestMethod.GET.toString(), "", "", dateStr, "", resource);
				}

				if (!StringUtil.isEmptyString(authorization))
				{
					conn.addRequestProperty("Authorization", authorization);
				}

				if (!StringUtil.isEmptyString(dateStr))
				{
					conn.addRequestProperty("Date", dateStr);
				}
			}
		}
	}

	public static String getFileDownloadUrl(String fileName)
	{
		String[] segmentStr = fileName.split("/");
		String fileUrl = "";
		if (null != segmentStr)
		{
			int length = segmentStr.length;

			// With no "/" in fileName, the empty string is returned; for "u42/a.jpg", userID is
			// "u42".
			if (length > 1)
			{
				String userID = segmentStr[length - 2];
				String bucketName = Utils.getBucketName(fileName);
				String resource = "/" + bucketName + "/" + fileName;
				fileUrl = MbmApplication.getInstance().getS3Url() + resource;
				if (bucketName.equals(MbmApplication.getInstance().getS3ChatBucket()))
				{
					fileUrl += "?x-user=" + userID;
				}
			}
		}

		return fileUrl;
	}
}
