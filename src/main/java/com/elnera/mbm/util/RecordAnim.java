/*
 * A thread polls the recorder's peak amplitude every 200 ms while Constant.ANIM_PLAYING is true
 * and scales it to a small step number. Each step is posted to a Handler, which swaps the button's
 * background among seven amp drawables. The Handler binds to the Looper of the thread that
 * constructs this object, so that thread needs one. Clearing the flag ends the loop after the
 * current sleep.
 */
package com.elnera.mbm.util;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageButton;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;

/**
 * 
 * 录音动画效果
 */
public class RecordAnim extends Thread {

	private MediaRecorder recorder;
	private ImageButton animView;

	public RecordAnim(MediaRecorder recorder, ImageButton animView) {
		this.recorder = recorder;
		this.animView = animView;
	}

	@Override
	public void run() {
		super.run();
		//显示音量
		int vol;
		while (Constant.ANIM_PLAYING) {
		      // Multiplying before dividing keeps integer division from giving 0; the amplitude
		      // tops out at 32767, so vol runs 0 to 9, for example 16384 gives 10*16384/32768 = 5.
		      vol=(10* recorder.getMaxAmplitude()/32768);
		      handler.obtainMessage(0,vol).sendToTarget();
		      try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int vol = (Integer) msg.obj;
			// Steps 7 to 9 fall to default and leave the last image showing.
			switch (vol) {
			case 0:
				animView.setBackgroundResource(R.drawable.amp1);
				break;
			case 1:
				animView.setBackgroundResource(R.drawable.amp2);
				break;
			case 2:
				animView.setBackgroundResource(R.drawable.amp3);
				break;
			case 3:
				animView.setBackgroundResource(R.drawable.amp4);
				break;
			case 4:
				animView.setBackgroundResource(R.drawable.amp5);
				break;
			case 5:
				animView.setBackgroundResource(R.drawable.amp6);
				break;
			case 6:
				animView.setBackgroundResource(R.drawable.amp7);
				break;

			default:
				break;
			}
		}

	};
}
