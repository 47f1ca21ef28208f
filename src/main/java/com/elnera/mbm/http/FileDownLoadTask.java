/*
 * Downloads one stored file to a local path on a background thread, then reports the outcome to a
 * callback on the UI thread. The background step builds the request path from the bucket name and
 * file name, signs it with the chat key pair held by MbmApplication, and streams the response body
 * to disk. Its result is a map holding a single entry (success flag to message), which
 * onPostExecute logs and passes to the callback together with the file name and path.
 */
package com.elnera.mbm.http;

import android.os.AsyncTask;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 文件下载类 用MbmApplication里面的s3信息下载
 */
public class FileDownLoadTask extends AsyncTask<String, Integer, Map<Boolean, String>> {

	public interface VideoDownloadCb {
		public void handleVideoDownload(boolean result, String message, String fileName, String filePath);
	}

	private VideoDownloadCb callback;
	private String videoFileName;
	private String videoPath;

	public FileDownLoadTask(VideoDownloadCb cb) {
		this.callback = cb;
	}

	@Override
	protected Map<Boolean, String> doInBackground(String... params) {
		Map<Boolean, String> result = new HashMap<Boolean, String>();
		// Expects params[0] as the remote file name and params[1] as the local target path; fewer
		// than two, or an empty value, fails without any network call.
		if (params == null || params.length <= 1 || StringUtil.isEmptyString(params[0])
				|| StringUtil.isEmptyString(params[1])) {
			result.put(false, "下载失败，传入的参数不正确");
			return result;
		}
		videoFileName = params[0]; // 需要下载的文件名
		videoPath = params[1]; // 文件要下载到的本地路径
		HttpClient httpClient = new DefaultHttpClient();
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {

			// The same path is used both in the URL and in the signature, so the two always agree.
			final String requestUri = "/" + Utils.getBucketName(videoFileName) + "/" + videoFileName;
			String url = MbmApplication.getInstance().getS3Url() + requestUri;
			HttpGet httpGet = new HttpGet(url);
			final HttpParams params1 = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params1, 60000);
			String dateStr = Utils.getGMTDate(new Date());
			// The date passed to the signer is the one sent in the Date header below; the
			// signature depends on both matching.
			String authStr = Utils.generateAuthorization(MbmApplication.getInstance().getS3ChatKeyID(),
					MbmApplication.getInstance().getS3ChatKey(), RestfulHelper.RequestMethod.GET.toString(), "", "",
					dateStr, "", requestUri);
			httpGet.setHeader("Authorization", authStr);
			httpGet.setHeader("Date", dateStr);
			HttpResponse response = httpClient.execute(httpGet);
			// Only 200 counts as success; any other status leaves the local file untouched.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				result.put(false, "下载文件失败");
			} else {
				InputStream inputStream = response.getEntity().getContent();
				FileOutputStream outputStream = new FileOutputStream(videoPath);
				in = new BufferedInputStream(inputStream, 8 * 1024);
				out = new BufferedOutputStream(outputStream, 8 * 1024);
				final byte[] buf = new byte[1024];
				int len;
				// Copies in 1 KB reads until the stream reports end of data.
				while ((len = in.read(buf, 0, buf.length)) > 0) {
					out.write(buf, 0, len);
				}
				out.flush();
				result.put(true, "下载文件成功");
			}
		} catch (Exception e) {
			result.put(false, "下载失败，异常:" + e.getMessage());
		} finally {
			try {
				// The output is closed before the input so buffered bytes are written out; a close
				// error is ignored because the result is already set.
				if (out != null) {
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
			// Each task creates its own client, so its connection manager is shut down here on
			// every path.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Map<Boolean, String> result) {
		super.onPostExecute(result);
		if (result != null) {
			// Every path in doInBackground puts exactly one entry, so the callback runs once.
			for (boolean flag : result.keySet()) {
				LogUtil.log(flag ? LogUtil.LOG_ENUM.INFO : LogUtil.LOG_ENUM.ERROR, result.get(flag));
				if (callback != null) {
					callback.handleVideoDownload(flag, result.get(flag), videoFileName, videoPath);
				}
			}
		} else {
			// Reached only if the background step produced no map.
			if (callback != null) {
				callback.handleVideoDownload(false, "网络出错", videoFileName, videoPath);
			}
		}
	}

}
