/*
 * Shows a camera preview inside a given FrameLayout and records MPEG-4 video in segments. A single
 * shared instance holds the camera, recorder and surface state. init places a new SurfaceView, and
 * the camera opens only when surfaceCreated fires; onResume, onPause and surfaceDestroyed reopen
 * or release it. startRecording hands the unlocked camera to a MediaRecorder, and each segment
 * ends through stopRecording or onError, which report stop or failure to the listener and delete a
 * failed segment's file.
 */
package com.elnera.mbm.methods;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elnera.mbm.util.LogUtil;

import java.io.File;
import java.util.List;

/**
 * 摄像头预览与分段录像
 */
public class RecordingManager implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener,
		MediaRecorder.OnErrorListener {

	/** 期望的视频尺寸(横向) */
	private static final int PREFERRED_WIDTH = 640;
	/**
	 * getBestSize picks the landscape preview size nearest to this preferred 640x480.
	 */
	private static final int PREFERRED_HEIGHT = 480;
	/**
	 * 1024 * 1024 = 1,048,576 bits per second.
	 */
	private static final int VIDEO_BIT_RATE = 1024 * 1024;

	/**
	 * One instance per process, so the camera choice, listener and maximum time carry over between
	 * getInstance calls.
	 */
	private static RecordingManager instance;

	private Context context;
	private FrameLayout previewLayout;
	private SurfaceHolder surfaceHolder;
	private boolean isSurfaceCreated = false;
	private Camera camera;
	/**
	 * -1 means no camera is chosen; findCamera also gives -1 on a device with none, and
	 * startPreview then does nothing.
	 */
	private int cameraId = -1;
	private MediaRecorder mediaRecorder;
	private boolean isRecording = false;
	private String outputFile;
	/**
	 * Milliseconds; 0 or less means no limit is set on the recorder.
	 */
	private int maxRecordTime = 0;
	/**
	 * startPreview overwrites this pair with the chosen preview size, and the recorder then uses
	 * it as the video size.
	 */
	private int videoWidth = PREFERRED_WIDTH;
	private int videoHeight = PREFERRED_HEIGHT;
	private OnRecordStateListener onRecordStateListener;
	/**
	 * Bound to the main looper, so the deferred failure notice runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public interface OnRecordStateListener {
		/** 开始录制一段 */
		void onStartRecord();

		/** 一段录制完成 */
		void onStopRecord();

		/** 当前这一段录制失败，文件已删除 */
		void onErrorRecord();
	}

	private RecordingManager() {
	}

	/**
	 * Every call replaces the context and preview layout in the shared instance, so the views from
	 * the latest call are the ones used.
	 */
	public static RecordingManager getInstance(Context context, FrameLayout previewLayout) {
		if (instance == null) {
			instance = new RecordingManager();
		}
		instance.context = context;
		instance.previewLayout = previewLayout;
		return instance;
	}

	public void setMaxRecordTime(int maxRecordTime) {
		this.maxRecordTime = maxRecordTime;
	}

	public void setOnRecordStateListener(OnRecordStateListener listener) {
		this.onRecordStateListener = listener;
	}

	/**
	 * 在预览布局里放入新的预览界面，界面创建后打开摄像头预览
	 */
	public void init() {
		// Keeps the earlier camera choice unless it is out of range for the current count;
		// otherwise it picks the back camera, or camera 0 if there is none.
		if (cameraId < 0 || cameraId >= getCameraCount()) {
			cameraId = findCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
		}
		SurfaceView surfaceView = new SurfaceView(context);
		// Reset before the new surface exists; surfaceCreated sets it again only for this holder,
		// because callbacks from older holders fail the holder == surfaceHolder checks.
		isSurfaceCreated = false;
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		// This setting is needed for preview on old Android releases and is ignored on newer ones.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		previewLayout.removeAllViews();
		previewLayout.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public int getCameraCount() {
		return Camera.getNumberOfCameras();
	}

	public void onResume() {
		// Without a live surface, the preview waits for surfaceCreated instead.
		if (isSurfaceCreated) {
			startPreview();
		}
	}

	public void onPause() {
		// Recording stops first so the recorder lets go of the camera before the camera is
		// released.
		stopRecording();
		releaseCamera();
	}

	/**
	 * 切换前后摄像头，录制中不切换
	 */
	public void switchCamera() {
		if (isRecording || getCameraCount() < 2) {
			return;
		}
		releaseCamera();
		// Cycles through the cameras; with two cameras the id goes 0 → 1 → 0.
		cameraId = (cameraId + 1) % getCameraCount();
		if (isSurfaceCreated) {
			startPreview();
		}
	}

	public void startRecording(String path) {
		if (isRecording) {
			return;
		}
		// With no surface yet, camera stays null, unlock throws, and the attempt ends in the
		// failure path below.
		if (camera == null && isSurfaceCreated) {
			startPreview();
		}
		outputFile = path;
		try {
			// The camera must be unlocked before setCamera; releaseMediaRecorder locks it again.
			camera.unlock();
			mediaRecorder = new MediaRecorder();
			// MediaRecorder needs this order: sources, then output format, then encoders and size,
			// then prepare and start. Calls made out of order throw IllegalStateException.
			mediaRecorder.setCamera(camera);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setVideoSize(videoWidth, videoHeight);
			mediaRecorder.setVideoEncodingBitRate(VIDEO_BIT_RATE);
			if (maxRecordTime > 0) {
				// When this limit is reached, onInfo receives MAX_DURATION_REACHED and ends the
				// segment through stopRecording.
				mediaRecorder.setMaxDuration(maxRecordTime);
			}
			mediaRecorder.setOnInfoListener(this);
			mediaRecorder.setOnErrorListener(this);
			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
			mediaRecorder.setOutputFile(path);
			mediaRecorder.prepare();
			mediaRecorder.start();
			// Set only after start succeeds, so a failed start leaves isRecording false.
			isRecording = true;
			if (onRecordStateListener != null) {
				onRecordStateListener.onStartRecord();
			}
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "开始录像失败:" + e.getMessage());
			releaseMediaRecorder();
			// 调用者在本方法返回后才记下这一段，所以失败稍后再通知
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyError();
				}
			});
		}
	}

	/**
	 * 停止录制当前这一段，没有在录制时什么也不做
	 */
	public void stopRecording() {
		if (!isRecording) {
			return;
		}
		// Cleared first, so a second call arriving from onInfo or surfaceDestroyed returns early.
		isRecording = false;
		boolean isSucceed = false;
		try {
			mediaRecorder.stop();
			isSucceed = true;
		} catch (Exception e) {
			// 录制时间过短时stop会失败
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "停止录像失败:" + e.getMessage());
		}
		// Runs whether or not stop succeeded, which also locks the camera again.
		releaseMediaRecorder();
		if (isSucceed) {
			if (onRecordStateListener != null) {
				onRecordStateListener.onStopRecord();
			}
		} else {
			// Here the partial file is deleted and onErrorRecord is called in place of
			// onStopRecord.
			notifyError();
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	/**
	 * Returns false when cameraId is -1 or the info lookup throws.
	 */
	public boolean isFrontCamera() {
		try {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Holds the last chosen preview size, which stays 640x480 until a preview has opened.
	 */
	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == surfaceHolder) {
			isSurfaceCreated = true;
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (holder == surfaceHolder) {
			isSurfaceCreated = false;
			// The recorder draws on this surface, so recording stops before the camera is
			// released.
			stopRecording();
			releaseCamera();
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Other info codes are ignored.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			stopRecording();
		}
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		LogUtil.log(LogUtil.LOG_ENUM.ERROR, "录像出错:" + what + "," + extra);
		// Acts only while recording, so an error after a stop is not reported a second time.
		if (isRecording) {
			isRecording = false;
			releaseMediaRecorder();
			notifyError();
		}
	}

	/**
	 * outputFile still names the latest segment after a successful stop, so this deletes whatever
	 * file that path names.
	 */
	private void notifyError() {
		if (outputFile != null) {
			new File(outputFile).delete();
		}
		if (onRecordStateListener != null) {
			onRecordStateListener.onErrorRecord();
		}
	}

	private void startPreview() {
		// Returns when the camera is already open or when there is no camera to open.
		if (camera != null || cameraId < 0) {
			return;
		}
		try {
			camera = Camera.open(cameraId);
			Camera.Parameters params = camera.getParameters();
			Camera.Size size = getBestSize(params.getSupportedPreviewSizes());
			if (size != null) {
				videoWidth = size.width;
				videoHeight = size.height;
				params.setPreviewSize(videoWidth, videoHeight);
			}
			List<String> focusModes = params.getSupportedFocusModes();
			// Switches to continuous video focus only if the camera lists it; otherwise the
			// default focus mode stays.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			camera.setParameters(params);
			camera.setDisplayOrientation(getDisplayOrientation());
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			LogUtil.log(LogUtil.LOG_ENUM.ERROR, "打开摄像头失败:" + e.getMessage());
			// On any failure the camera is left null, so a later onResume or startRecording can
			// try again.
			releaseCamera();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			try {
				// A failure in stopPreview is ignored so that release still runs.
				camera.stopPreview();
			} catch (Exception e) {
			}
			camera.release();
			camera = null;
		}
	}

	private void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (camera != null) {
			try {
				// Locks the camera again so the app regains it for preview and for the next
				// unlock.
				camera.lock();
			} catch (Exception e) {
			}
		}
	}

	private int findCamera(int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < getCameraCount(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				return i;
			}
		}
		// No camera with that facing: falls back to camera 0, or to -1 when the device has no
		// camera.
		return getCameraCount() > 0 ? 0 : -1;
	}

	/** 竖屏时预览画面需要旋转的角度 */
	private int getDisplayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera is mirrored, so the rotation is inverted: orientation 270 gives 90
			// and 0 gives 0. A back camera at 90 stays 90.
			return (360 - info.orientation % 360) % 360;
		}
		return info.orientation % 360;
	}

	/** 取最接近640x480的横向尺寸 */
	private Camera.Size getBestSize(List<Camera.Size> sizes) {
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				// Portrait sizes are skipped; a square size passes.
				if (size.width < size.height) {
					continue;
				}
				// The score is |w-640| + |h-480|: 720x480 scores 80 and 800x600 scores 280, so
				// 720x480 wins. On a tie the earlier size is kept, and the result is null when no
				// landscape size exists.
				if (best == null || Math.abs(size.width - PREFERRED_WIDTH) + Math.abs(size.height - PREFERRED_HEIGHT)
						< Math.abs(best.width - PREFERRED_WIDTH) + Math.abs(best.height - PREFERRED_HEIGHT)) {
					best = size;
				}
			}
		}
		return best;
	}
}
