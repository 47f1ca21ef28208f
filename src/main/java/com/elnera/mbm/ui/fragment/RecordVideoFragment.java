/*
 * Records a short video as a series of press-and-hold segments and shows the total recorded time
 * on a progress bar. It then crops each segment to a square, merges the segments into one file and
 * loops it for preview. On publish, it hands a snapshot path and the merged video path back to the
 * hosting activity. Touch events, the RecordingManager callbacks and a ProgressCounter talk to
 * each other through Handler messages: 0 updates progress, 1 starts a segment and 2 starts
 * merging. They share the segment path list, the remaining-time list and the Status value.
 */
package com.elnera.mbm.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.avos.minute.util.VideoEngine;
import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.methods.RecordingManager;
import com.elnera.mbm.model.MbmApplication;
import com.elnera.mbm.ui.view.MyDialog;
import com.elnera.mbm.util.FileUtil;
import com.elnera.mbm.util.TimeUtil;
import com.elnera.mbm.util.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordVideoFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = RecordVideoFragment.class.getSimpleName();
	/**
	 * Delay in milliseconds between finger down and the start of a segment; a release within this
	 * time removes the pending start message, so no segment begins.
	 */
	private static int LONG_PRESS_TIME = 100;
	private RecordingManager mRecManager;

	private TextView nextBtn, backBtn, timeText;

	private View cancelVideoBtn, publicVideoBtn;
	private View playVideoBottomLayout;
	private ProgressBar progressBar;

	/**
	 * Paths of the recorded segments, in recording order. VideoMergeTask replaces each entry with
	 * its cropped path, which publish relies on.
	 */
	private List<String> videoFregmentList = new ArrayList<String>();
	private Status status = Status.RECRODING;
	private ProgressCounter progressCounter = null;
	/**
	 * Total recording budget in milliseconds; the progress bar max is set from it. The intent
	 * extra "maxRecordTime" can override it.
	 */
	private int maxRecordTime = 9000;
	/**
	 * Remaining milliseconds left when each segment stopped, one entry per stopped segment. For
	 * example, with max 9000, a stop at progress 4000 adds 5000, and the next segment counts down
	 * from 5000.
	 */
	private List<Integer> timeFragmentList = new ArrayList<Integer>();

	private FrameLayout recordPreviewView;
	private View videoPreviewOverlay;
	private VideoView videoView;
	private View switchCameraBtn;

	private View contentLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.record_video_fragment, container, false);

		contentLayout = rootView.findViewById(R.id.contentLayout);

		recordPreviewView = (FrameLayout) rootView.findViewById(R.id.recordPreviewView);

		videoView = (VideoView) rootView.findViewById(R.id.videoView);
		videoPreviewOverlay = rootView.findViewById(R.id.videoPreviewOverlay);
		backBtn = (TextView) rootView.findViewById(R.id.backBtn);
		nextBtn = (TextView) rootView.findViewById(R.id.nextBtn);

		timeText = (TextView) rootView.findViewById(R.id.timeText);
		switchCameraBtn = rootView.findViewById(R.id.switchCameraBtn);

		cancelVideoBtn = rootView.findViewById(R.id.cancelVideoBtn);
		publicVideoBtn = rootView.findViewById(R.id.publicVideoBtn);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		playVideoBottomLayout = rootView.findViewById(R.id.playVideoBottomLayout);

		recordPreviewView.setOnTouchListener(this);
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		cancelVideoBtn.setOnClickListener(this);
		publicVideoBtn.setOnClickListener(this);

		switchCameraBtn.setOnClickListener(this);
		// Must be read before initRecordVideoView, which passes it to the manager and the progress
		// bar.
		maxRecordTime = getActivity().getIntent().getIntExtra("maxRecordTime", maxRecordTime);
		
		// The overlay's parent must be a LinearLayout, or the cast inside throws.
		changePreviewOverlayHeight(videoPreviewOverlay);
		setSquareView(contentLayout);
		initRecordVideoView();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MbmApplication app = MbmApplication.getInstance();
		SharedPreferences settings = app.getSettings();
		boolean isFirst = settings.getBoolean("limitshow.record", true);
		if (isFirst) {
			// The notice is inflated only on the first visit; the flag is then stored as false, so
			// it is never shown again.
			final View limitShowFirstNoticeStub = ((ViewStub) getView().findViewById(R.id.noticeStub)).inflate();
			limitShowFirstNoticeStub.setVisibility(View.VISIBLE);
			limitShowFirstNoticeStub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					limitShowFirstNoticeStub.setVisibility(View.GONE);
				}
			});

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("limitshow.record", false);
			editor.commit();
		}

	}

	private void initRecordVideoView() {
		// Deletes earlier segments and merged output, so a retake starts from an empty directory;
		// this also runs after a cancelled preview or a failed merge.
		VideoUtils.clearFiles(getVideoTempPath());
		status = Status.RECRODING;

		mRecManager = RecordingManager.getInstance(getActivity(), recordPreviewView);
		mRecManager.setMaxRecordTime(maxRecordTime);
		mRecManager.setOnRecordStateListener(recordStateListener);
		mRecManager.init();

		recordPreviewView.setVisibility(View.VISIBLE);

		nextBtn.setVisibility(View.GONE);
		videoView.setVisibility(View.GONE);
		playVideoBottomLayout.setVisibility(View.GONE);

		progressBar.setVisibility(View.VISIBLE);
		timeText.setVisibility(View.VISIBLE);

		// The camera switch is offered only with two or more cameras; once the first segment
		// starts, it is hidden so all segments use one camera.
		if (mRecManager.getCameraCount() >= 2) {
			switchCameraBtn.setVisibility(View.VISIBLE);
		}

		timeText.setText("00:00");
		progressBar.setProgress(0);
		// Both lists are cleared together so that segment paths and remaining times stay
		// index-aligned.
		timeFragmentList.clear();
		videoFregmentList.clear();
		progressBar.setMax(maxRecordTime);
	}

	private int setPlayVideoView(String videoFilepath) {
		status = Status.PREVIEWING;
		recordPreviewView.removeAllViews();
		recordPreviewView.setVisibility(View.GONE);

		nextBtn.setVisibility(View.GONE);
		playVideoBottomLayout.setVisibility(View.VISIBLE);
		switchCameraBtn.setVisibility(View.GONE);

		progressBar.setVisibility(View.INVISIBLE);
		timeText.setVisibility(View.INVISIBLE);
		videoView.setVisibility(View.VISIBLE);
		// Sized to screenWidth × screenWidth so the preview is square, matching the square crop
		// made during merging.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
		params.width = Constant.screenWidth;
		params.height = Constant.screenWidth;
		Log.d(TAG, "layout width=" + params.width + ", height=" + params.height);
		videoView.setLayoutParams(params);

		videoView.setVideoPath(videoFilepath);
		videoView.start();

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// Returning true marks the error as handled after playback is stopped.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d(TAG, "ERROR HERE" + what + extra);
				videoView.stopPlayback();
				return true;
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				videoView.start();
				Log.d(TAG, "vide prepared here");
				videoView.setVisibility(View.VISIBLE);
				videoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				Log.d(TAG, "video size" + videoView.getMeasuredHeight() + ":" + videoView.getMeasuredWidth());

			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			// Restarting on completion makes the preview loop until the user cancels or publishes.
			public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "vide play again");
                videoView.start();
            }

		});
		return 0;
	}


	@Override
	public void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		// The manager is resumed or paused only while recording; in HANDLING, message 2 has
		// already paused it, and in PREVIEWING the camera preview views have been removed.
		if (mRecManager != null) {
			if (status == Status.RECRODING) {
				mRecManager.onResume();
			}
		}
	}

	@Override
	public void onPause() {
		Log.v(TAG, "onPause");
		if (mRecManager != null) {
			if (status == Status.RECRODING) {
				mRecManager.onPause();
			}
		}
		super.onPause();
	}

	@Override
	public boolean onBackPressed() {
		showExitDialog();
		return true;
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}

	private void changePreviewOverlayHeight(View layout) {
		LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) layout.getLayoutParams();
		linearLayoutParams.height = Constant.screenWidth;
		layout.setLayoutParams(linearLayoutParams);
	}
	
	/**
	 * Makes the view's height equal its width on the first layout pass only; later layout passes
	 * leave the listener in place but change nothing.
	 */
	private void setSquareView(final View view) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean isFirst = true;

			@Override
			public void onGlobalLayout() {
				if (isFirst) {
					isFirst = false;
					ViewGroup.LayoutParams lp = view.getLayoutParams();
					lp.height = view.getWidth();
					view.setLayoutParams(lp);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			showExitDialog();
			break;
		case R.id.nextBtn:
			// Message 2 waits for any running segment to stop, then merges.
			handler.sendEmptyMessage(2);
			break;
		case R.id.switchCameraBtn:
			mRecManager.switchCamera();
			break;
		case R.id.cancelVideoBtn:
			// Playback is stopped before re-initialising, which deletes the files in the temp
			// directory, including the merged one being played.
			videoView.stopPlayback();
			videoView.suspend();
			initRecordVideoView();
			break;
		case R.id.publicVideoBtn:
			{
				String imagePath = getSnapshotPath();
				// First tries a snapshot from the merged video with no rotation. The fallback uses
				// the first segment's uncropped file, found by stripping the "crop.mp4" suffix the
				// merge added, e.g. "a.mp4crop.mp4" gives "a.mp4". It is rotated 270 for the front
				// camera and 90 otherwise. This assumes at least one segment has been merged.
				boolean isSucceed = VideoUtils.getSnapShotFile(getActivity().getContentResolver(), getFinalVideoFilepath(), imagePath, (0));
				if (!isSucceed) {
					String mp4Str = "crop.mp4";
					String path = videoFregmentList.get(0);
					String originalPath = path.substring(0, path.length() - mp4Str.length());
					isSucceed = VideoUtils.getSnapShotFile(getActivity().getContentResolver(),originalPath, imagePath, (mRecManager.isFrontCamera()?270:90));
				}
				
				if (isSucceed) {
					// The result carries both the snapshot path and the merged video path; on
					// failure, the user stays on the preview.
					Intent intent = new Intent();
					intent.putExtra("videoImagePath", imagePath);
					intent.putExtra("videoPath", getFinalVideoFilepath());
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
				else {
					Toast.makeText(getActivity(), "缩略图无法获取，请稍候再试", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}

	private void showExitDialog() {
		MyDialog.Builder builder = new MyDialog.Builder(getActivity());
		builder.setTitle("放弃拍摄");
		builder.setMessage("确定要放弃并返回上一级界面?");
		// Not cancelable, so the dialog closes only through one of its two buttons; the positive
		// one ends the activity with RESULT_CANCELED.
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.exitdesc, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.suredesc, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().finish();
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private String getNewVideoFilepath() {
		// Names have millisecond resolution.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date());
		return getVideoTempPath() + File.separator + timeStamp + ".mp4";
	}

	private String getFinalVideoFilepath() {
		// A fixed name, so each merge overwrites the previous result.
		return getVideoTempPath() + File.separator + "merged.mp4";
	}

	private String getVideoTempPath() {
		File dir = FileUtil.getVideoRecordPath();
		return dir.getAbsolutePath();
	}

	public String getSnapshotPath() {
		return getVideoTempPath() + File.separator + "snapshot.jpg";
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// Recording starts only after LONG_PRESS_TIME through message 1, which retries while
			// the manager is still recording.
			handler.sendEmptyMessageDelayed(1, LONG_PRESS_TIME);
			return true;
		case (MotionEvent.ACTION_MOVE):
			return true;
		case (MotionEvent.ACTION_UP):
		case (MotionEvent.ACTION_CANCEL):
		case (MotionEvent.ACTION_OUTSIDE):
			Log.d(TAG, "Action was UP or CANCEL");
			// The pending start is dropped and a stop is requested for every release, cancel or
			// outside event, even if no segment started.
			handler.removeMessages(1);
			mRecManager.stopRecording();
			return true;
		default:
			return false;
		}
	}

	private enum Status {
		/**
		 * RECRODING allows lifecycle forwarding and auto-stop at the time limit, HANDLING is set
		 * while merging, and PREVIEWING while the merged video plays.
		 */
		RECRODING, HANDLING, PREVIEWING
	};

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// The value is total elapsed recording time in milliseconds; past 3000, the next
				// button appears and stays visible.
				int progress = (Integer) msg.obj;
				progressBar.setProgress(progress);
				timeText.setText(TimeUtil.convertToSecondTime(progress));

				if (progress > 3000) {
					if (nextBtn.getVisibility() != View.VISIBLE) {
						nextBtn.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 1:
				String videoFile = getNewVideoFilepath();
				Log.d(TAG, "start recording (file=" + videoFile + ")...");
				// If the previous segment has not finished stopping, the start is retried every
				// 100 ms. The path is added to the list only once startRecording has been called.
				if (!mRecManager.isRecording()) {
					
					mRecManager.startRecording(videoFile);
					videoFregmentList.add(videoFile);

					if (switchCameraBtn.getVisibility() == View.VISIBLE) {
						switchCameraBtn.setVisibility(View.INVISIBLE);
					}
				} else {
					handler.sendEmptyMessageDelayed(1, 100);
				}
				break;
			case 2:
				// HANDLING is set first so that ProgressCounter.onFinish no longer stops recording
				// while the merge waits.
				status = Status.HANDLING;
				if (!mRecManager.isRecording()) {
					mRecManager.onPause();
					new VideoMergeTask().execute((Void) null);
				} else {
					handler.sendEmptyMessageDelayed(2, 100);
				}
				break;
			}
		}
	};

	/**
	 * Runs the crop and merge off the UI thread between a waiting dialog and the switch to preview
	 * or back to recording.
	 */
	public class VideoMergeTask extends AsyncTask<Void, Void, Void> {
		private boolean mergeFailed = false;

		@Override
		protected void onPreExecute() {
			showWaitingDialog("处理中,请稍候...");
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String finalVideoFilepath = getFinalVideoFilepath();
			Log.d(TAG, "begin to crop video");

			for (int i = 0; i < videoFregmentList.size(); i++) {
				String path = videoFregmentList.get(i);
				VideoEngine engine = new VideoEngine();
				// Keeps a square whose side is the video height, offset by width minus height; for
				// example, 640×480 gives a 480×480 crop at offset 160.
				int cropPos = mRecManager.getVideoWidth() - mRecManager.getVideoHeight();
				engine.crop(path, path + "crop.mp4", mRecManager.getVideoHeight(), mRecManager.getVideoHeight(), cropPos);
				videoFregmentList.set(i, path + "crop.mp4");
			}
			
			// Only an IOException from the merge marks failure; crop results are not checked.
			try {
				VideoUtils.mergeFiles( videoFregmentList, finalVideoFilepath, mRecManager.isFrontCamera());
			} catch (IOException e) {
				e.printStackTrace();
				mergeFailed = true;
			}
			Log.d(TAG, "end to crop video");
			return null;

		}

		@Override
		protected void onPostExecute(final Void result) {
			dismissWaitingDialog();
			if (mergeFailed) {
				Toast.makeText(getActivity(), "视频处理失败，请重新拍摄", Toast.LENGTH_SHORT).show();
				// On failure the user is returned to a fresh recording screen, and the temp files
				// are deleted again.
				recordPreviewView.removeAllViews();
				initRecordVideoView();
				return;
			}
			setPlayVideoView(getFinalVideoFilepath());
		}
	}


	private RecordingManager.OnRecordStateListener recordStateListener = new RecordingManager.OnRecordStateListener() {
		@Override
		public void onStartRecord() {
			int lastTime;
			// The first segment counts down the full budget; later ones count down what was left
			// when the last segment stopped.
			if (timeFragmentList.size() == 0) {
				lastTime = maxRecordTime;
			} else {
				lastTime = timeFragmentList.get(timeFragmentList.size() - 1);
			}
			progressCounter = new ProgressCounter(lastTime, 50);
			progressCounter.start();

		}

		@Override
		public void onStopRecord() {
			if (progressCounter != null) {
				progressCounter.cancel();
				// Stores max minus current progress, the time still available; it is skipped if no
				// counter was ever created.
				timeFragmentList.add(progressBar.getMax() - progressBar.getProgress());
			}
		}

		@Override
		public void onErrorRecord() {
			if (progressCounter != null) {
				progressCounter.cancel();
				progressCounter = null;
			}

			// Drops the last segment path and the last remaining-time entry together to keep the
			// lists aligned.
			if (videoFregmentList.size() > 0) {
				videoFregmentList.remove(videoFregmentList.size() - 1);
			}

			int progress = 0;
			if (timeFragmentList.size() > 0) {
				// Progress becomes max minus the removed entry, e.g. max 9000 with entry 6000
				// shows 3000; with no entries it falls to 0.
				progress = progressBar.getMax() - timeFragmentList.get(timeFragmentList.size() - 1);
				timeFragmentList.remove(timeFragmentList.size() - 1);
			}

			android.os.Message msg = new android.os.Message();
			msg.what = 0;
			msg.obj = progress;
			handler.sendMessage(msg);
		}
	};

	/**
	 * Counts down the remaining budget for the current segment, with a tick every 50 ms.
	 */
	class ProgressCounter extends CountDownTimer {

		public ProgressCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Reaching the time limit while recording stops the segment and requests a merge. If
			// stopRecording throws, the exception is printed and no merge is requested.
			if (Status.RECRODING == status) {
				try {
					mRecManager.stopRecording();
					handler.sendEmptyMessage(2);
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Converts time left into total elapsed progress against the bar max, e.g. max 9000
			// with 4500 left sends 4500.
			int leftTime = progressBar.getMax() - (int) millisUntilFinished;
			Message msg = new Message();
			msg.what = 0;
			msg.obj = leftTime;
			handler.sendMessage(msg);
		}
	}
}
