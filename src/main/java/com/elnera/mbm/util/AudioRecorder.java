/*
 * Records microphone audio as AMR-NB into a file under the image cache directory and tracks its
 * length. start checks storage and the parent directory, then starts the recorder and a timer
 * thread. The thread updates voiceLength each second while the result flag is set; past
 * MAX_RECORD_TIME it clears the flag and sends message 13 to the handler. stop also clears the
 * flag and releases the final recorder, so each instance records once.
 */
package com.elnera.mbm.util;

import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;

/**
 * 录音类
 *
 */
public class AudioRecorder {
    final MediaRecorder recorder = new MediaRecorder();
    public final String path;

	/**
	 * The limit is 59 * 1000 = 59000 ms; because the thread sleeps one second per check, the
	 * message can arrive up to about a second after the limit.
	 */
	private int MAX_RECORD_TIME = 59*1000;
	private boolean result = true;
	private long startTime = 0;			//录音开始时间
	private long voiceLength = 0;		//录音长度
	
    public AudioRecorder(String filePath, Handler handler){
	   path = sanitizePath(filePath);
	   this.handler = handler;
    }
    
    private Handler handler;

    private String sanitizePath(String path) {
        if (!path.contains(".")) {
            path += "";
        }
        return FileUtil.getImageCachePath().getAbsolutePath() + File.separator + path;
    }

    public  void start() throws IOException {
        String state = android.os.Environment.getExternalStorageState();
        if(!state.equals(android.os.Environment.MEDIA_MOUNTED))  {
            throw new IOException("SD Card is not mounted,It is  " + state + ".");
        }

        File directory = new File(path).getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Path to file could not be created");
        }

        // MediaRecorder needs this order: audio source, then output format, then encoder and
        // output file, then prepare before start.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        recorder.prepare();
        recorder.start();
		voiceLength=0;//初始化音频长度
        startTime = System.currentTimeMillis();//得到系统开始录音的时间（先于计时线程，否则它按0算出超时）
		startProgress();//开始计时
        
    }

    
    /**
	 * 	停止录音
     */
    public  void stop(){
        try {
			recorder.stop();
			voiceLength=System.currentTimeMillis()-startTime; //把用户录音的时间算出来
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			// Clearing the flag in finally ends the timer thread even when recorder.stop throws.
			result=false;
			recorder.release();
		}
    }
	
	/**
	 *  取得录音长度(时间)
	 */
    public long getVoiceLength(){
    	return voiceLength;
    }
    
    /**
     *  跑一个线程 来计时.
     */
    public void startProgress(){
		Thread thread = new Thread() {
			@Override
			public void run() {
				while(result){      //录音时间超过MAX_RECORD_TIME后结束计时并发消息通知
					voiceLength=System.currentTimeMillis()-startTime;   //取得录音时间
					if(voiceLength>MAX_RECORD_TIME){
						result=false;
						Message msg = new Message();
						msg.what = 13;
						if (handler != null) {
							handler.sendMessage(msg);
						}
					}
					try {
						sleep(1000);//跑一个线程 来计时.
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}
    
    /**
     * 录音类
     * @return
     */
    public MediaRecorder getRecorder(){
    	return recorder;
    }

}
