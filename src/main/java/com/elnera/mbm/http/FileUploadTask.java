/*
 * Uploads a local file to the storage service with an HTTP PUT signed by the account and password
 * held in MbmApplication. runTask fails at once through the callback when the S3 information is
 * missing, and otherwise starts the background task. The background step reads the whole file into
 * memory, sends it, and on success can rename the local file to a new path. Its result is a map
 * holding a single entry, which onPostExecute logs and passes to the callback with the upload
 * name.
 */
package com.elnera.mbm.http;

import android.os.AsyncTask;

import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;
import com.elnera.mbm.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 文件上传类
 */
public class FileUploadTask extends AsyncTask<String, Integer, Map<Boolean, String>> {

	public interface FileUploadCb {
		public void execFileUploadCb(boolean result, String message, String fileName);
	}

	private FileUploadCb callback;
	private String uploadFileName;

	public FileUploadTask(FileUploadCb cb) {
		this.callback = cb;
	}

	/**
	 * 如果MbmApplication里面没有s3信息则直接回调失败，否则执行上传
	 * 
	 * @param params
	 */
	public void runTask(String... params) {
		// uploadFileName is assigned only in doInBackground, so on this path the callback gets the
		// field's current value.
		if (!Utils.isS3InfoExist()) {
			if (callback != null) {
				callback.execFileUploadCb(false, "上传文件失败，因为获取S3信息失败", uploadFileName);
			}
		} else {
			execute(params);
		}
	}

	@Override
	protected Map<Boolean, String> doInBackground(String... params) {
		Map<Boolean, String> result = new HashMap<Boolean, String>();
		// params: [0] local file path, [1] upload name, optional [2] bucket overriding the
		// application's bucket, optional [3] path to rename the local file to after success.
		if (params == null || params.length <= 1 || StringUtil.isEmptyString(params[0])
				|| StringUtil.isEmptyString(params[1])) {
			result.put(false, "上传失败，传入的参数不正确");
			return result;
		}
		String cacheFilePath = params[0];
		String newCacheFilePath = "";
		uploadFileName = params[1]; // 上传到aliyun 的文件名
		String uploadBucketName = MbmApplication.getInstance().getS3BucketName();
		if (params.length >= 3) {
			uploadBucketName = params[2];
		}
		if (params.length >= 4) {
			newCacheFilePath = params[3];
		}
		HttpClient httpClient = new DefaultHttpClient();
		try {
			String uploadUrl = Url.getUploadUri();
			final String requestUrl = "/" + uploadBucketName + "/" + uploadFileName;
			// x-user is the upload name up to its first slash: "u1/a.jpg" sends x-user=u1, and a
			// name without a slash is sent whole.
			String abs_uploadUrl = uploadUrl + requestUrl + "?x-user=" + uploadFileName.split("/")[0];
			HttpPut httPut = new HttpPut(abs_uploadUrl);
			final HttpParams params2 = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params2, 60000);
			String dateStr = Utils.getGMTDate(new Date());
			// The content type and date signed here must equal the Content-Type and Date headers
			// set below.
			String authStr = Utils.generateAuthorization(MbmApplication.getInstance().getS3Account(),
					MbmApplication.getInstance().getS3Pwd(), "PUT", "",
					"application/octet-stream", dateStr, "", requestUrl);
			httPut.setHeader("Authorization", authStr);
			httPut.setHeader("Date", dateStr);
			httPut.setHeader("Host", uploadUrl.split("://")[1]);
			httPut.setHeader("Content-Type", "application/octet-stream");
			byte[] data = FileUtil.getFileDataByPath(cacheFilePath);
			// An unreadable or empty file fails without sending a request.
			if (data != null && data.length > 0) {
				httPut.setEntity(new ByteArrayEntity(data));
				HttpResponse response = httpClient.execute(httPut);
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					result.put(false, "上传失败，返回HTTP状态码为" + response.getStatusLine().getStatusCode());
				} else {
					result.put(true, "上传文件成功");
					int indexOfBar = uploadFileName.indexOf('/');
					// The rename runs only when a new path was given and the upload name contains
					// a slash.
					if (StringUtil.isEmptyString(newCacheFilePath) || -1 == indexOfBar) {// 不重命名，返回
					} else {
						File cacheFile = new File(cacheFilePath);
						// 上传成功后把缓存文件重命名
						if (cacheFile != null && newCacheFilePath != null) {
							// The rename result is only logged; the upload is reported as
							// successful either way.
							boolean renameResult = cacheFile.renameTo(new File(newCacheFilePath));
							LogUtil.log(LogUtil.LOG_ENUM.INFO, "上传文件后重命名文件结果：" + renameResult);
						}
					}
				}
			} else {
				result.put(false, "上传失败，因为无法获取文件信息：" + cacheFilePath);
			}
		} catch (Exception e) {
			result.put(false, "上传失败，异常:" + e.getMessage());
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Map<Boolean, String> result) {
		super.onPostExecute(result);
		if (result != null) {
			// Each path in doInBackground puts one entry, so the callback runs once.
			for (boolean flag : result.keySet()) {
				LogUtil.log(flag ? LogUtil.LOG_ENUM.INFO : LogUtil.LOG_ENUM.ERROR, result.get(flag));
				if (callback != null) {
					callback.execFileUploadCb(flag, result.get(flag), uploadFileName);
				}
			}
		} else {
			if (callback != null) {
				callback.execFileUploadCb(false, "网络出错", uploadFileName);
			}
		}
	}

}
