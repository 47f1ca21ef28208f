/*
 * Fetches images for URIs the base downloader hands to getStreamFromOtherSource. It maps the URI
 * through HttpUtil.getFileDownloadUrl, adds auth to the first connection, and returns the body as
 * a buffered stream carrying the response's content length.
 */
package com.nostra13.universalimageloader.core.download;

import android.content.Context;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.elnera.mbm.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class MbmImageDownloader extends BaseImageDownloader {

	public MbmImageDownloader(Context context) {
		super(context);
	}
	
	@Override
	protected InputStream getStreamFromOtherSource(String imageUri,
			Object extra) throws IOException {
		
		HttpURLConnection conn = createConnection(HttpUtil.getFileDownloadUrl(imageUri), extra);
		HttpUtil.addAliyunHttpAuth(conn);
		// 3xx表示页面已经被重定向,需要重新抓取
		int redirectCount = 0;
		// getResponseCode sends the request, and at most 5 redirects are followed. Redirected
		// connections get no auth call, and after five redirects the last response is read as it
		// is.
		while (conn.getResponseCode() / 100 == 3 && redirectCount < 5) {
			conn = createConnection(conn.getHeaderField("Location"), extra);
			redirectCount++;
		}

		InputStream imageStream = null;
		imageStream = new ContentLengthInputStream(new BufferedInputStream(
				conn.getInputStream(), BUFFER_SIZE), conn.getContentLength());

		return imageStream;
	}

}
