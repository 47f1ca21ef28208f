/*
 * Downloads one video in the background through FileDownloader into a temporary file, renames it
 * to its final file on completion, and reports progress and the outcome through VideoDownloadCb.
 * The outcome travels as a map keyed by success, and onPostExecute hands each entry and the final
 * path to the callback. cancel stops the downloader threads before cancelling the task.
 */
package com.elnera.mbm.http;

import android.os.AsyncTask;

import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoDownLoadTask2 extends AsyncTask<String, Integer, Map<Boolean, String>> {

	private boolean isCancel = false;
	private VideoDownloadCb callback;

	public VideoDownLoadTask2(VideoDownloadCb callback) {
		super();
		this.callback = callback;
	}

	private FileDownloader fileDownloader;
	private String videoPath;
	
	@Override
	protected Map<Boolean, String> doInBackground(String... params) {
		// Keyed by outcome, so the map holds at most two entries, and onPostExecute calls
		// downloadResult once per key.
		final Map<Boolean, String> result = new HashMap<Boolean, String>();
		final String downUrl = params[0];
		if (!StringUtil.isEmptyString(downUrl)) {
			final File videoTempFile = FileUtil.getVideoTempFile(downUrl);
			try {
				fileDownloader = new FileDownloader(downUrl, videoTempFile.getAbsolutePath());
				final int fileSize = fileDownloader.getFileSize();
				fileDownloader.download(new DownloadProgressListener() {
					@Override
					public void onDownloadSize(boolean isFinish, int size) {
						if (isFinish) {
							File finishVideoFile = FileUtil.getVideoFinishFile(downUrl);
							if (videoTempFile.renameTo(finishVideoFile)) {
								videoPath = finishVideoFile.getAbsolutePath();
								result.put(true, "下载成功");
							} else {
								// A failed rename still records the final path, so the callback
								// receives that path even though the file kept its temporary name.
								videoPath = finishVideoFile.getAbsolutePath();
								result.put(false, "存储失败，请重试");
							}
						} else if (size <= fileSize) {
							// Casting to long before multiplying avoids int overflow on large
							// files. For example, 30,000,000 bytes of a 60,000,000-byte file gives
							// 3,000,000,000 / 60,000,000 = 50.
							int progress = (int) ((long) size * 100 / fileSize);
							callback.downloadProgress(progress);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.log("downloadApk downUrl:" + downUrl + "下载失败");
				// A thrown error adds a false entry, and if the finish listener already stored
				// one, put replaces its message.
				result.put(false, "下载失败");
			}
		} else {
			result.put(false, "下载失败，传入的参数不正确");
		}
		return result;
	}

	public interface VideoDownloadCb {
		void downloadProgress(int progress);
		void downloadResult(boolean isSuccess, String resultMsg, String videoPath);
	}

	@Override
	protected void onPostExecute(Map<Boolean, String> result) {
		super.onPostExecute(result);
		if (result != null) {
			Iterator<Boolean> iterator = result.keySet().iterator();
			while (iterator.hasNext()) {
				boolean isSuccess = iterator.next();
				LogUtil.log(isSuccess ? LogUtil.LOG_ENUM.INFO : LogUtil.LOG_ENUM.ERROR, result.get(isSuccess));
				if (callback != null) {
					callback.downloadResult(isSuccess, result.get(isSuccess), videoPath);
				}
			}
		} else {
			// A null map is reported as a network error, together with whatever path was recorded.
			if (callback != null) {
				callback.downloadResult(false, "网络出错", videoPath);
			}
		}
	}


	/**
	 * Stops the downloader threads first, then cancels the AsyncTask with interruption. Errors
	 * from stopping are only printed, and once cancelled, AsyncTask runs onCancelled instead of
	 * onPostExecute, so no downloadResult is delivered.
	 */
	public boolean cancel() {
		try {
			if (fileDownloader != null) {
				fileDownloader.stopThreads();
			}
			isCancel = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.cancel(true);
	}
}
