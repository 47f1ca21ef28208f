/*
 * Downloads one byte range of a file into a shared local file, as one of several threads started
 * by FileDownloader. Each thread covers block bytes starting at block * (threadId - 1), resuming
 * after the downLength bytes it already saved. After every chunk it records its position, persists
 * the progress record and adds to the downloader's total, in that order. On any failure it sets
 * downLength to -1, which the downloader's polling loop reads as a signal to restart it.
 */
package com.elnera.mbm.http;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.elnera.mbm.util.HttpUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程
 */
public class DownloadThread extends Thread {
	private final int BUFFER_SIZE = 8192;
	private File saveFile;
	private URL downUrl;
	private int block;
	private int threadId = -1;
	private int downLength;
	private boolean finish = false;
	private FileDownloader downloader;
	// 是否继续运行标识，主要用于控制线程暂停执行
	private boolean RUN = false;

	public DownloadThread(FileDownloader downloader, URL downUrl, File saveFile, int block, int downLength, int threadId) {
		this.downUrl = downUrl;
		this.saveFile = saveFile;
		this.block = block;
		this.downloader = downloader;
		this.threadId = threadId;
		this.downLength = downLength;
		RUN = true;
	}

	@Override
	public void run() {
		// A thread whose block is already complete returns at once and never sets finish.
		if (downLength < block) {// 未下载完成
			try {

				// Thread ids start at 1. Example: block 250, threadId 2 and downLength 50 give
				// startPos 300 and endPos 499.
				long startPos = block * (threadId - 1) + downLength;// 开始位置
				long endPos = block * threadId - 1;// 结束位置
				print("startPos=" + startPos + " endPos=" + endPos + " saveFile="+saveFile.length());
				// Because block is rounded up, the last range can run past the end of the file;
				// the downloader presets the file length, so the end is clamped to the last byte.
				if (endPos >= saveFile.length()) {
					endPos = saveFile.length() - 1;
				}
				OkHttpClient client = new OkHttpClient();
				HttpURLConnection conn = client.open(downUrl);
				HttpUtil.addAliyunHttpAuth(conn);
				conn.setRequestProperty("RANGE", "bytes=" + startPos + "-" + endPos);
				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.connect();
				int statusCode = conn.getResponseCode();
				print("BetterThread-threadId=" + threadId + " statusCode=" + statusCode);

				// Any other status is thrown here and handled by the outer catch as a failure.
				if (statusCode == HttpURLConnection.HTTP_OK
						|| statusCode == HttpURLConnection.HTTP_PARTIAL) {// 成功，或者断点续传
					// 服务器发送过来的数据
					BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);
					RandomAccessFile threadfile = null;
					try {
						byte[] buf = new byte[BUFFER_SIZE];
						Log.i("BetterThread", "Thread " + threadId + " start download from position " + startPos);
						threadfile = new RandomAccessFile(saveFile, "rwd");
						// This equals block - 1 when endPos is not clamped: 499 - 300 + 50 = 249
						// in the example, so the loop breaks once downLength reaches 250.
						long downloadSize = endPos - startPos + downLength;// 总共要下载的大小
						threadfile.seek(startPos);// 从指定位置开始写入数据
						for (int len = 0; (len = bis.read(buf, 0, BUFFER_SIZE)) != -1 && RUN;) {
							// The sleep lets an interrupt from stopThread surface as an
							// InterruptedException, which the outer catch turns into downLength
							// -1.
							Thread.sleep(1);
							threadfile.write(buf, 0, len);
							downLength += len;// 累加已下载的大小
							downloader.update(threadId, downLength);// 更新已经下载的值
							downloader.saveLogFile();// 保存下载日志
							downloader.append(len);// 实时获取当前下载的总大小
							if (downLength > downloadSize) {// 下载完成
								break;
							}
						}
						Log.i("BetterThread", threadId + " download finish");
						finish = true;// 表示完成
					} finally {
						if (threadfile != null) {
							threadfile.close();// 关闭文件
						}
						bis.close();// 关闭输入流
						conn.disconnect();// 断开链接，以便我们访问别的链接
					}
				} else {// 链接失败
					throw new RuntimeException("server no response ");
				}
			} catch (Exception e) {
				// 下载失败，标记为-1
				downLength = -1;
				print("Thread " + threadId + ":" + e);
			}
			RUN = false;
		}
	}

	/**
	 * 停止当前线程
	 */
	public void stopThread() {
		RUN = false;
		if (this != null && this.isAlive()) {
			this.interrupt();
		}
	}

	private static void print(String msg) {
		Log.i("SmartDownloadThread", msg);
	}

	/**
	 * 下载是否完成
	 * 
	 * @return
	 */
	public boolean isFinish() {
		return finish;
	}

	/**
	 * 已经下载的内容大小
	 * 
	 * @return 如果返回值为-1,代表下载失败
	 */
	public long getDownLength() {
		return downLength;
	}
}
