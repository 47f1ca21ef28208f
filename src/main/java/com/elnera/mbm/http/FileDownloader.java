/*
 * Downloads a file with several threads that each fetch one equal block, and records per-thread
 * progress through DownloadDao under the download URL so that an interrupted download can resume.
 * The constructor resolves the URL, stops any earlier threads, reads the file size from the server
 * and loads saved progress. download() presizes the local file, starts a DownloadThread for each
 * unfinished block and polls every 900 ms, restarting failed threads and reporting progress, then
 * deletes the record once done. The thread array is static, so it is shared by all instances.
 */
package com.elnera.mbm.http;

import com.squareup.okhttp.OkHttpClient;
import com.elnera.mbm.dao.DownloadDao;
import com.elnera.mbm.util.HttpUtil;
import com.elnera.mbm.util.LogUtil;
import com.elnera.mbm.util.StringUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件下载器
 */
public class FileDownloader {
	// 已下载文件长度
	private volatile int downloadSize = 0;
	// 原始文件长度
	private int fileSize = 0;
	// 下载线程
	private static volatile DownloadThread[] threads;
	// 本地保存文件
	private File saveFile;
	// 缓存各线程下载的长度
	private Map<Integer, Integer> data = new ConcurrentHashMap<Integer, Integer>();
	// 每条线程下载的大小
	private int block;
	// 下载路径
	private String downloadUrl;
	private DownloadDao downLoadDao;
	/**
	 * Sets the number of threads and blocks; saved progress is reused only when its entry count
	 * matches this value.
	 */
	private int threadNum = 4;

	/**
	 * 获取文件大小
	 * 
	 * @return
	 */
	public int getFileSize() {
		return fileSize;
	}

	/**
	 * 累计已下载大小
	 * 
	 * @param size
	 */
	protected synchronized void append(int size) {
		// Several threads add at once, and += on a volatile field is not atomic, so the method is
		// synchronized.
		downloadSize += size;
	}

	/**
	 * 更新指定线程最后下载的位置
	 * 
	 * @param threadId
	 *            线程id
	 * @param pos
	 *            最后下载的位置
	 */
	protected void update(int threadId, int pos) {
		// Each thread writes only its own key in the concurrent map, so no lock is taken here.
		this.data.put(threadId, pos);
	}

	/**
	 * 保存记录文件
	 */
	protected synchronized void saveLogFile() {
		// Called after every chunk by every thread; synchronizing keeps DAO writes from
		// overlapping.
		this.downLoadDao.updateDownloadFileInfo(downloadUrl, this.data);
	}

	/**
	 * 构建文件下载器
	 * 
	 * @param inDownloadUrl
	 *            下载路径
	 * @param localPath
	 *            本地保存路径
	 */
	public FileDownloader(String inDownloadUrl, String localPath) {
		try {
			if (StringUtil.isHttpUrl(inDownloadUrl)) {
				this.downloadUrl = inDownloadUrl;
			} else {
				// Anything that is not an http URL is resolved to a download URL by HttpUtil.
				this.downloadUrl = HttpUtil.getFileDownloadUrl(inDownloadUrl);
			}
			downLoadDao = DownloadDao.getInstance();
			saveFile = new File(localPath);
			if (StringUtil.isEmptyString(saveFile.getName())) {
				// Returning here skips the thread reset and the size probe, so fileSize stays 0.
				return;
			}
			if (!saveFile.getParentFile().exists()) {
				saveFile.getParentFile().mkdirs();
			}
			// Because the array is static, this stops threads that any earlier downloader left
			// running.
			initThreads();
			LogUtil.i("test", "downloadUrl=" + downloadUrl);
			OkHttpClient client = new OkHttpClient();
			HttpURLConnection conn = client.open(new URL(this.downloadUrl));
			try {
				HttpUtil.addAliyunHttpAuth(conn);
				conn.connect();
				if (conn.getResponseCode() != 200) {
					throw new RuntimeException("server no response ");
				}

				this.fileSize = conn.getContentLength();
			} finally {
				conn.disconnect();
			}

			print("fileSize=" + fileSize);
			// getContentLength gives -1 when the server sends no length, which this check rejects.
			if (this.fileSize <= 0) {
				throw new RuntimeException("Unkown file size ");
			}
			if (StringUtil.isEmptyString(localPath)) {
				throw new RuntimeException("no file name");
			}

			Map<Integer, Integer> // 缓存各线程下载的长度
			logdata = downLoadDao.getDownloadFileInfo(this.downloadUrl);
			if (logdata.size() > 0)// 不是第一次进行下载
			{
				for (Map.Entry<Integer, Integer> entry : logdata.entrySet())
					data.put(entry.getKey(), entry.getValue());
			}
			// Block size is the ceiling of fileSize / threads: 1001 bytes over 4 threads gives
			// 251.
			this.block = (fileSize % this.threads.length) == 0 ? fileSize / this.threads.length
					: fileSize / this.threads.length + 1;
			// Only a record with one entry per thread is trusted; the sum of its entries becomes
			// the starting total.
			if (this.data.size() == threads.length) {// 说明不是第一次下载
				for (int i = 0; i < threads.length; i++) {
					this.downloadSize += this.data.get(i + 1);
				}
				print("已经下载的长度" + downloadSize);
			}
		} catch (Exception e) {
			print(e.toString());
			// Every failure during setup, including the checks above, surfaces as this single
			// exception.
			throw new RuntimeException("don't connection this url");
		}
	}

	/**
	 * 关闭正在下载的线程
	 */
	public void stopThreads() {
		if (threads != null) {
			try {
				for (DownloadThread th : threads) {
					if (th != null) {
						th.stopThread();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null array makes the polling loop in download stop and fail, keeping the progress
			// record.
			threads = null;
		}
	}

	/**
	 * 初始化线程
	 */
	private void initThreads() {
		stopThreads();
		threads = new DownloadThread[threadNum];
	}

	/**
	 * 开始下载文件
	 * 
	 * @param listener
	 *            下载监听
	 * @return 已下载文件大小
	 * @throws Exception
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		DownloadThread[] running = null;
		try {
			// This snapshot is compared with the static array to detect a stopThreads or a newer
			// downloader replacing it.
			running = threads;
			RandomAccessFile randOut = new RandomAccessFile(this.saveFile, "rw");
			// Presizing lets every thread seek to its own offset, and it fixes the length that
			// DownloadThread clamps its range to.
			if (this.fileSize > 0)
				randOut.setLength(this.fileSize);
			randOut.close();
			URL url = new URL(this.downloadUrl);

			// A missing or mismatched record is replaced by zero progress for thread ids 1 to
			// threads.length.
			if (this.data.size() != threads.length) {
				this.data.clear();
				for (int i = 0; i < threads.length; i++) {
					this.data.put(i + 1, 0);
				}
			}

			for (int i = 0; i < threads.length; i++) {
				int downLength = this.data.get(i + 1);
				// Example with 1001 bytes and block 251: thread 4 starts at 753, inside the file,
				// so it runs; finished blocks are skipped.
				if (downLength < block && block * i + downLength < this.fileSize && this.downloadSize < this.fileSize)// 该线程未完成下载时,继续下载
				{
					threads[i] = new DownloadThread(this, url, this.saveFile, block, this.data.get(i + 1), (i + 1));
					threads[i].setPriority(7);
					threads[i].start();
				} else {
					// A null slot counts as finished in the polling loop.
					threads[i] = null;
				}
			}
			this.downLoadDao.saveDownloadFileInfo(this.downloadUrl, this.data);
			boolean isFinish = false;
			while (!isFinish) {// 循环判断下载是否完成
				Thread.sleep(900);
				isFinish = true;
				if (threads != running) {
					throw new Exception("download stopped");
				}
				if (running != null) {
					for (int i = 0; i < running.length; i++) {
						if (running[i] != null && !running[i].isFinish()) {
							isFinish = false;
							// A failed thread is replaced by one that resumes from the last
							// position its predecessor recorded.
							if (running[i].getDownLength() == -1) {
								running[i] = new DownloadThread(this, url, this.saveFile, block,
										this.data.get(i + 1), (i + 1));
								running[i].setPriority(7);
								running[i].start();
							}
						}
					}
				}
				if (listener != null) {
					// Called on every poll; the last call carries isFinish true.
					listener.onDownloadSize(isFinish, this.downloadSize);
				}
			}
			// Removing the record makes the next download of this URL start from zero.
			downLoadDao.deleteDownloadFileInfo(this.downloadUrl);
		} catch (Exception e) {
			print(e.toString());
			// Threads are stopped only if the array was not already replaced, so a newer
			// downloader's threads keep running.
			if (threads == running) {
				stopThreads();
			}
			throw new Exception("file download fail");
		}
		return this.downloadSize;

	}

	private static void print(String msg) {
		LogUtil.i("FileDownloader", msg);
	}
}
